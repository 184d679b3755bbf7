/*
 * Interprets one reader request and performs the unlock step it names, updating the shared
 * OpenState and current key. The status byte, read at fixed positions, selects waiting, card-id
 * lookup, key-error handling, success or failure. The card-id step finds the key, rejects it when
 * unusable and otherwise derives the key bytes for the reader, keeping them in OpenState for
 * retries and comparison. Only the card-id step is marked for background execution.
 */
package com.dorsario.lock.sdk.nfc.apdu;

import android.text.TextUtils;

import com.dorsario.lock.library.util.LockCipher;
import com.dorsario.lock.sdk.util.CryptoUtil;
import com.dorsario.lock.sdk.util.NfcLog;
import com.dorsario.lock.sdk.util.HexUtils;
import com.dorsario.lock.sdk.util.StringUtils;
import com.dorsario.lock.sdk.util.UuidUtils;
import com.dorsario.lock.sdk.key.bean.KeyBean;
import com.dorsario.lock.sdk.nfc.NfcCardManager;
import com.dorsario.lock.sdk.nfc.constants.OpenTag;
import com.dorsario.lock.sdk.nfc.helper.OpenState;

import java.util.Arrays;

public class CommandApdu extends BaseApdu {
    public CommandApdu(byte[] data) {
        super(data);
    }

    @Override
    public byte getStatus() {
        // Frames shorter than six bytes, or without 0x10 at index 4, get status 6, which
        // getPayload treats as a key-error report. Example: 0x10 at index 4 and 0x01 at index 5
        // give status 1.
        if (data == null || data.length < 6) {
            return 6;
        }
        byte status;
        switch (data[4]) {
            case 0x10:
                status = data[5];
                break;
            default:
                status = 6;
        }
        return status;
    }

    @Override
    public byte[] getPayload(byte actionCode){
        byte[] response;
        // Each case records the session state before returning a payload; resolveResponse then
        // maps sentinel payloads to reply codes.
        switch (actionCode){
            case 2:
                NfcLog.debug("CommandAPDU", "D_REQUEST_KEY");
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.waiting;
                response = waitingResponse;
                break;
            case 3:
                NfcLog.debug("CommandAPDU", "D_REQUEST_LIFT_KEY" );
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.waiting;
                response = waitingResponse;
                break;
            case 1:
                NfcLog.debug("CommandAPDU", "D_SEND_MAC" );
                response = verifyMac();
                break;
            case 6:
                NfcLog.debug("CommandAPDU", "D_KEY_ERROR" );
                // When the field the reader sent back equals the key bytes last sent, the key
                // itself is refused and no retry follows.
                if (matchesKey()){
                    NfcCardManager.getInstance().getOpenState().state = OpenState.State.keyError;
                    NfcCardManager.getInstance().getOpenState().message = "password_error";
                    response = keyErrorResponse;
                }else if (NfcCardManager.getInstance().getOpenState().retryCount > 3){
                    response = rejectResponse;
                } else {
                    NfcCardManager.getInstance().getOpenState().retryCount++;
                    response = retryResponse;
                }
                break;
            case 4:
                NfcLog.debug("CommandAPDU", "D_OPEN_SUCCESS" );
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.success;
                NfcCardManager.getInstance().getOpenState().message = "password_right";
                response = successResponse;
                break;
            case 5:
                NfcLog.debug("CommandAPDU", "D_OPEN_FAILURE" );
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.failure;
                response = successResponse;
                break;
            default:
                NfcLog.debug("CommandAPDU", "UN_KNOW" );
                response = unknownResponse;
        }
        return response;
    }

    /**
     * False when either side is missing or the lengths differ; otherwise a byte-by-byte comparison
     * with openState.key.
     */
    private boolean matchesKey(){
        byte[] sentKey =  NfcCardManager.getInstance().getOpenState().key;
        byte[] rejectedKey = readField();
        if (rejectedKey == null || sentKey == null || rejectedKey.length != sentKey.length){
            return false;
        }
        return Arrays.equals(rejectedKey, sentKey);
    }

    /**
     * Reads the length byte at index 6 and that many bytes from index 7. Example: a 12-byte frame
     * with 5 at index 6 yields bytes 7 to 11, while 6 would overrun and gives null.
     */
    private byte[] readField(){
        if (data == null || data.length < 7){
            return null;
        }
        byte length = data[6];
        // Bytes of 0x80 and above are negative in Java, so lengths above 127 are refused as well.
        if (length < 0 || length > data.length - 7){
            return null;
        }
        byte[] field = new byte[length];
        System.arraycopy(data, 7, field, 0, length);
        return field;
    }

    /**
     * Only status 1, the card-id step, is deferred to NfcCardManager's worker thread.
     */
    public boolean needsBackground(){
        final byte actionCode = getStatus();
        return actionCode == 1;
    }

    /**
     * Runs on the worker thread: resolves the card id to a key, makes it the current key, then
     * rejects it or returns the key bytes for the reader.
     */
    private byte[] verifyMac(){
        byte[] response;
        byte[] cardId = readField();
        // With no readable card-id field the outcome is noKey and the previous current key is
        // cleared.
        if (cardId == null){
            NfcCardManager.getInstance().getOpenState().state = OpenState.State.noKey;
            NfcCardManager.getInstance().getCurrentKey().clear();
            return rejectResponse;
        }
        String mac = StringUtils.bytesToDigits(HexUtils.toHex(cardId));

        // The state passes through receiveMac during the lookup and searchKey after it, before the
        // checks below set the outcome.
        NfcCardManager.getInstance().getOpenState().state = OpenState.State.receiveMac;
        KeyBean keyBean = NfcCardManager.getInstance().findKeyBean(mac);
        NfcCardManager.getInstance().getOpenState().state = OpenState.State.searchKey;
        if (keyBean == null){
            NfcCardManager.getInstance().getOpenState().state = OpenState.State.noKey;
            NfcCardManager.getInstance().getCurrentKey().clear();
            response = rejectResponse;
        }else{
            NfcCardManager.getInstance().setCurrentKey(keyBean);
            // Checks run in this order and the first match wins, so a key both not yet valid and
            // hidden ends as overdue; bits 0x2 and 0x4 come from findKeyBean.
            if (TextUtils.isEmpty(keyBean.mNfcState.password)){
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.keyError;
                NfcCardManager.getInstance().getOpenState().message = "password_error";
                response =rejectResponse;
            }else if ((keyBean.mNfcState.nfcState & 2) != 0){
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.overdue;
                NfcCardManager.getInstance().getOpenState().message = "password_overdue";
                response = rejectResponse;
            }else if ((keyBean.mNfcState.nfcState & 4) != 0){
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.expire;
                NfcCardManager.getInstance().getOpenState().message = "password_expire";
                response = rejectResponse;
            }else if (!keyBean.isShow){
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.hidden;
                NfcCardManager.getInstance().getOpenState().message = "password_hidden";
                response = rejectResponse;
            }else if(!keyBean.enable){
                NfcCardManager.getInstance().getOpenState().state = OpenState.State.disable;
                NfcCardManager.getInstance().getOpenState().message = "password_disable";
                response = rejectResponse;
            }else{
                if (keyBean.type == 0){
                    // Characters 4 and 5 of the index are used; a missing or shorter index falls
                    // back to six zeros, giving 00.
                    String index = "000000";
                    if (!TextUtils.isEmpty(keyBean.mNfcState.index) && keyBean.mNfcState.index.length() >= 6) {
                        index = keyBean.mNfcState.index;
                    }
                    String uuid = UuidUtils.normalizeUuid(keyBean.mNfcState.uuid);

                    // The plain text must be exactly 16 characters, otherwise empty bytes are
                    // sent. Example: index 123456 gives 56, so a 6-character password needs an
                    // 8-character normalised uuid for 2 + 6 + 8.
                    String s = index.substring(4, 6) + keyBean.mNfcState.password + uuid;
                    if (s.length() != 16){
                        response = OpenState.EMPTY_BYTES;
                    }else{
                        // Password twice plus its first four characters: a 6-character password
                        // gives 16 characters, and one shorter than four makes substring throw.
                        String pwd = keyBean.mNfcState.password + keyBean.mNfcState.password + keyBean.mNfcState.password.substring(0, 4);
                        // LockCipher.encrypt returns hex text, which is decoded into the bytes
                        // sent.
                        response = HexUtils.fromHex(LockCipher.encrypt(s.toUpperCase(), pwd));
                    }
                }else{
                    // For other key types the hex-decoded password is the key used to encrypt
                    // OpenTag.getOpenTag().
                    byte[] passwordKey = HexUtils.fromHex(keyBean.mNfcState.password);
                    response = CryptoUtil.encrypt(OpenTag.getOpenTag(), passwordKey);
                    if ((keyBean.mNfcState.nfcState & 4) != 0 && !TextUtils.isEmpty(keyBean.mNfcState.floor)){
                        byte[] floor = HexUtils.fromHex(keyBean.mNfcState.floor);
                        byte floorLength = (byte)(floor.length & 0xFF);
                        byte[] temp = new byte[response.length + floorLength + 1];
                        System.arraycopy(response, 0, temp, 0, response.length);
                        System.arraycopy(floor, 0, temp, response.length+1, floorLength);
                        temp[response.length] = floorLength;
                        response = temp;
                    }
                }
                // Kept so a retry resends exactly these bytes and a later key-error report can be
                // matched against them.
                NfcCardManager.getInstance().getOpenState().key = response;
            }
        }
        return response;
    }
}
