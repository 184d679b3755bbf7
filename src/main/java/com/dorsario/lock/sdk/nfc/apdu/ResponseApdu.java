/*
 * Frames an outgoing reply as marker 0x01, a reply code and a payload length, followed by the
 * payload. setStatus maps internal step codes to reply codes, and the fixed waiting frame is what
 * the reader gets while a lookup runs in the background.
 */
package com.dorsario.lock.sdk.nfc.apdu;

import com.dorsario.lock.sdk.nfc.NfcCardManager;
import com.dorsario.lock.sdk.nfc.helper.OpenState;

public class ResponseApdu extends BaseApdu {

    private final static byte[] requestFrame = new byte[]{0x01,0x02,0x06,
            ApduCommand.retryResponse[0],
            ApduCommand.retryResponse[1],
            ApduCommand.retryResponse[2],
            ApduCommand.retryResponse[3],
            ApduCommand.retryResponse[4],
            ApduCommand.retryResponse[5],
    };
    /**
     * Matches what resolveResponse builds for status 2: setStatus writes 0x01 and 0x04 ahead of
     * length 6 and the waiting sentinel.
     */
    private final static byte[] waitingFrame = new byte[]{0x01,0x04,0x06,
            ApduCommand.waitingResponse[0],
            ApduCommand.waitingResponse[1],
            ApduCommand.waitingResponse[2],
            ApduCommand.waitingResponse[3],
            ApduCommand.waitingResponse[4],
            ApduCommand.waitingResponse[5],
    };

    public ResponseApdu(byte[] data) {
        super(data);
        // The first two bytes stay zero until setStatus fills them. Example: a 6-byte payload
        // becomes a 9-byte array with 6 at index 2.
        byte len = (byte)(data.length & 0xFF);
        byte[] tmp = new byte[len + 3];
        System.arraycopy(data,0, tmp,3,len);
        tmp[2] = len;
        this.data = tmp;
    }

    public byte getStatus(){
        return data[1];
    }

    public byte[] getPayload(byte responseCode){
        setStatus(responseCode);
        return data;
    }

    @Override
    public void setStatus(byte responseCode) {
        data[0] = 0x01;
        switch (responseCode){
            case 2: // request key
                data[1] = 0x04;
                break;
            case 3: // request lift key
                data[1] = 0x04;
                break;
            case 1: // MAC
                data[1] = 0x03;
                break;
            case 6: // key error, do not retry
                data[1] = 0x08;
                break;
            case 4: // success, open door
                data[1] = 0x07;
                break;
            case 5: // failure, open door failure
                data[1] = 0x07;
                break;
            case 126: // retry
                data[1] = 0x03;
                break;
            case 127: // reject
                data[1] = 0x05;
                // A reject also sets the session state to noKey, replacing whatever an earlier
                // step recorded.
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.noKey;
                break;
            default:
                break;
        }
    }

    @Override
    public byte[] getResponse() {
        return data;
    }

    public static byte[] getWaitingFrame() {
        return waitingFrame;
    }
}
