/*
 * Keeps the raw frame bytes and gives subclasses neutral defaults: status 0, the stored bytes as
 * payload, a no-op setStatus, an empty response and a hex toString.
 */
package com.dorsario.lock.sdk.nfc.apdu;

import com.dorsario.lock.sdk.util.HexUtils;

abstract class BaseApdu implements ApduCommand {
    protected byte[] data;

    public BaseApdu(byte[] data){
        this.data = data;
    }

    public byte getStatus() {
        return 0;
    }

    @Override
    public byte[] getPayload(byte responseCode) {
        return data;
    }

    @Override
    public void setStatus(byte status) {
    }

    @Override
    public byte[] getResponse() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return HexUtils.toHex(data);
    }
}
