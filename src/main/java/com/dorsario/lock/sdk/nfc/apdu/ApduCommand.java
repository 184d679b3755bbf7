/*
 * Common contract for request and reply frames, plus six-byte sentinel payloads returned by steps;
 * NfcCardManager compares three of them by content to pick reply codes.
 */
package com.dorsario.lock.sdk.nfc.apdu;

public interface ApduCommand {
    byte[] retryResponse = new byte[]{10,10,10,10,10,10};
    byte[] waitingResponse = new byte[]{11,11,11,11,11,11};
    byte[] rejectResponse = new byte[]{12,12,12,12,12,12,};
    byte[] unknownResponse = new byte[]{13,13,13,13,13,13};
    byte[] successResponse = new byte[]{14,14,14,14,14,14};
    byte[] keyErrorResponse = new byte[]{15,15,15,15,15,15};

    byte getStatus();

    void setStatus(byte status);

    byte[] getResponse();

    byte[] getPayload(byte status);
}
