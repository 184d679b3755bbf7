/*
 * Holds a fixed tag byte sequence.
 */
package com.dorsario.lock.sdk.nfc.constants;

public class OpenTag
{
    public static final byte[] openTag = new byte[]{110, 102, 99, 95, 111, 112, 101,
        110};

    public static byte[] getOpenTag()
    {
        // Returns a copy, so callers cannot change the shared array through it.
        return openTag.clone();
    }
}
