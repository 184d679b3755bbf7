/*
 * Validates command frames by their third byte, and inherits the open tag bytes from OpenTag.
 */
package com.dorsario.lock.sdk.nfc.constants;

public class FrameCheck extends OpenTag
{

    public static final byte[] frameTypes = new byte[]{0x01, 0x01, 0x06, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};

    public static boolean isValidFrame(byte[] cmd)
    {
        // the third byte must be 0x04
        if (cmd[2] == 0x04)
        {
            return true;
        }
        return false;
    }
}
