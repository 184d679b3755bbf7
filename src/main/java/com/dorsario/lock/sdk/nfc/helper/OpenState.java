/*
 * Tracks the progress of one open attempt: its State, its timing, its retry count, its message and
 * its key bytes. reset clears all of these so the object can be reused.
 */
package com.dorsario.lock.sdk.nfc.helper;

public class OpenState
{
    public static final byte[] EMPTY_BYTES = new byte[0];
    public State state = State.original;
    public boolean active;
    public long startTime;
    public long endTime;
    public int retryCount;
    public String message;
    public byte[] key = EMPTY_BYTES;

    public void reset()
    {
        state = State.original;
        active = false;
        // reset sets both times to -1, unlike the 0 that a new instance starts with.
        startTime = -1L;
        endTime = -1L;
        message = "";
        retryCount = 0;
        key = EMPTY_BYTES;
    }

    public enum State
    {
        original,
        receiveMac,
        searchKey,
        waiting,
        success,
        failure,
        keyError,
        needNetwork,
        overdue,
        expire,
        hidden,
        disable,
        noKey,
    }
}
