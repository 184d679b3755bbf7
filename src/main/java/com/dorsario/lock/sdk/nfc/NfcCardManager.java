/*
 * Runs one phone-as-card unlock session per reader contact, as a process-wide singleton that needs
 * init before the first command. handleApdu answers a frame that FrameCheck accepts with a fixed
 * reply and records the start time, and hands any other frame to CommandApdu, whose status byte
 * picks the step. The card-id step runs on one background thread while the reader gets a waiting
 * frame, and its answer is queued for the reader's next command. Steps record progress in the
 * shared OpenState and current key, and finishSession turns them into a user message, reports the
 * attempt and resets both.
 */
package com.dorsario.lock.sdk.nfc;

import android.content.Context;
import android.text.TextUtils;

import com.dorsario.lock.sdk.R;
import com.dorsario.lock.sdk.check.AuthCheckManager;
import com.dorsario.lock.sdk.db.LockDatabase;
import com.dorsario.lock.sdk.util.NfcLog;
import com.dorsario.lock.sdk.key.bean.KeyBean;
import com.dorsario.lock.sdk.nfc.apdu.ApduCommand;
import com.dorsario.lock.sdk.nfc.apdu.CommandApdu;
import com.dorsario.lock.sdk.nfc.apdu.ResponseApdu;
import com.dorsario.lock.sdk.nfc.bean.NfcBean;
import com.dorsario.lock.sdk.nfc.constants.FrameCheck;
import com.dorsario.lock.sdk.nfc.helper.NfcLogReporter;
import com.dorsario.lock.sdk.nfc.helper.NfcOpenDataProvider;
import com.dorsario.lock.sdk.nfc.helper.OpenState;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NfcCardManager {

    /**
     * Reply to a frame FrameCheck.isValidFrame accepts; the same shared array is returned every
     * time.
     */
    private final static byte[] emptyResponse = FrameCheck.frameTypes;
    private Context mContext;
    /**
     * Written by verifyMac on the worker thread and read and reset by finishSession on the
     * caller's thread, hence volatile; KeyBean.EMPTY between sessions.
     */
    private volatile KeyBean currentKey = KeyBean.EMPTY;
    /**
     * Mutated by CommandApdu and ResponseApdu during a session and reset at the end of
     * finishSession.
     */
    private volatile OpenState openState = new OpenState();
    private volatile ConcurrentLinkedQueue<ApduCommand> pendingResponses = new ConcurrentLinkedQueue<>();
    /**
     * One worker thread, so deferred lookups run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private NfcOpenDataProvider keyFinder;
    private LockDatabase mKeysDB;

    private NfcCardManager(){
    }

    /**
     * Must run before any command arrives, since handleApdu, findKeyBean and reporting use the
     * stored context, database and provider; only the application context is kept.
     */
    public void init(Context context, boolean debug, LockDatabase db, NfcOpenDataProvider finder){
        mContext = context.getApplicationContext();
        NfcLog.DEBUG_LOG = debug;
        mKeysDB = db;
        keyFinder = finder;
    }

    private static class InstanceHolder{
        private final static NfcCardManager INSTANCE = new NfcCardManager();
    }

    public static NfcCardManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns null when KeyBean.createFromNfcBean does; otherwise sets flag bits in the key's
     * nfcState.
     */
    public KeyBean findKeyBean(String keyIndex){
        NfcBean nfcBean = keyFinder.createOpenData(mContext,mKeysDB,keyIndex);
        KeyBean bean = KeyBean.createFromNfcBean(nfcBean,keyIndex);
        if (bean != null){
            // Only time-limited keys get the validity window check; authType 0 gets bit 0x1
            // instead, and other keys get no bits here.
            if ((bean.authType == 2 && bean.type > 90) || bean.type == 13){
                // Seconds, so startTime and endTime are compared as Unix seconds. Example: now 900
                // with startTime 1000 sets 0x2, with endTime 800 sets 0x4; both can be set.
                long timestamp = System.currentTimeMillis() / 1000L;
                if (bean.startTime > timestamp){
                    bean.mNfcState.nfcState |= 0x2;
                }
                if (bean.endTime < timestamp){
                    bean.mNfcState.nfcState |= 0x4;
                }
            }else if(bean.authType == 0){
                bean.mNfcState.nfcState |= 0x1;
            }
        }
        return bean;
    }

    public void saveKey(KeyBean bean, boolean isSuccess){
        NfcLogReporter.reportOpenLog(mContext,bean, isSuccess);
    }

    public void setCurrentKey(KeyBean bean){
        this.currentKey = bean;
    }

    public KeyBean getCurrentKey(){
        return this.currentKey;
    }

    public OpenState getOpenState() {
        return this.openState;
    }

    public byte[] handleApdu(byte[] request){
        // When AuthCheckManager reports NFC unlocking off, null is returned and this call sends
        // the reader no reply.
        if (!AuthCheckManager.getInstance(mContext).isNfcOpen()) {
            return null;
        }
        byte[] response;
        // The accepted frame's time becomes openState.startTime, which finishSession later copies
        // into the key.
        if (FrameCheck.isValidFrame(request)){
            response = emptyResponse;
            openState.startTime = System.currentTimeMillis();
        }else{
            response = buildResponse(request);
        }
        return response;
    }

    private byte[] buildResponse(byte[] request){
        final CommandApdu command = new CommandApdu(request);
        byte[] response;
        if (command.needsBackground()){ // the key lookup runs off the binder thread; the reader is told to wait
            // The answer goes to this session's queue, which finishSession drops.
            final ConcurrentLinkedQueue<ApduCommand> sessionResponses = pendingResponses;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    sessionResponses.offer(resolveResponse(command));
                }
            });
            response = ResponseApdu.getWaitingFrame();
        }else{
            // A queued answer from an earlier lookup is sent in place of resolving this command,
            // so the reader's follow-up fetches the deferred result; if the lookup is still
            // running, this command is resolved directly and the queued answer goes out with the
            // next one.
            ApduCommand responseCommand = pendingResponses.poll();
            if (responseCommand == null){
                response = resolveResponse(command).getResponse();
            }else{
                response = responseCommand.getResponse();
            }
        }
        return response;
    }

    /**
     * getPayload runs the step and picks the payload, which is framed as a ResponseApdu; three
     * sentinel payloads are recognised by content and remapped to codes 127, 6 and 126.
     */
    private ApduCommand resolveResponse(ApduCommand command){
        byte responseCode = command.getStatus();
        byte[] data = command.getPayload(responseCode);
        ApduCommand response = new ResponseApdu(data);
        // Example: a reject payload is framed as [0,0,6, six payload bytes], and setStatus(127)
        // rewrites the first two bytes to 1 and 5.
        if (Arrays.equals(data,ApduCommand.rejectResponse)){
            responseCode = 127; // reject
        }else if(Arrays.equals(data,ApduCommand.keyErrorResponse)){
            responseCode = 6; // key error
        }else if (Arrays.equals(data,ApduCommand.retryResponse)){
            // A retry resends the key bytes verifyMac stored in openState.key, framed anew,
            // instead of the sentinel.
            response = new ResponseApdu(NfcCardManager.getInstance().getOpenState().key);
            responseCode = 126; // retry with the last key
        }
        response.setStatus(responseCode);
        return response;
    }

    /**
     * Runs when the reader leaves the field. The queue is replaced first so a late answer cannot
     * leak into the next session.
     */
    public void finishSession(Context context,int reason) {
        pendingResponses = new ConcurrentLinkedQueue<>();

        // Set only by the success and failure branches; it is both the report condition and the
        // success flag passed to saveKey.
        boolean flag = false;
        openState.endTime = System.currentTimeMillis();
        // Listed states other than success and failure clear the message; a state with no case
        // here, such as disable, keeps the key's existing message.
        switch (openState.state){
            case original:
                currentKey.mNfcState.errorMessage = "";
                break;
            case receiveMac:
                currentKey.mNfcState.errorMessage = "";
                break;
            case searchKey:
                currentKey.mNfcState.errorMessage = "";
                break;
            case waiting:
                currentKey.mNfcState.errorMessage = "";
                break;
            case success:
                currentKey.mNfcState.openDoorSuccess = true;
                currentKey.mNfcState.errorMessage = context.getString(R.string.open_suss_welcome_back);
                flag = true;
                break;
            case failure:
                // The reason comes from openState.message, set by an earlier step of this session:
                // a key error sets password_error, so a later failure shows the wrong-password
                // text; an unrecognised message shows the no-key text.
                if ("password_error".equals(openState.message)){
                    currentKey.mNfcState.errorMessage = context.getString(R.string.open_fair_password_wrong);
                }else if ("password_overdue".equals(openState.message)){
                    currentKey.mNfcState.errorMessage = context.getString(R.string.open_fair_key_out_time);
                }else if ("password_expire".equals(openState.message)){
                    currentKey.mNfcState.errorMessage = context.getString(R.string.open_fair_key_date);
                }else if ("password_hidden".equals(openState.message)){
                    currentKey.mNfcState.errorMessage = context.getString(R.string.open_fair_key_invisible);
                }else if("password_disable".equals(openState.message)){
                    currentKey.mNfcState.errorMessage = context.getString(R.string.open_fair_key_disable);
                }else{
                    currentKey.mNfcState.errorMessage = context.getString(R.string.open_fair_not_key);
                }

                currentKey.mNfcState.openDoorSuccess = false;
                flag = true;
                break;
            case keyError:
                currentKey.mNfcState.errorMessage = "";
                break;
            case overdue:
                currentKey.mNfcState.errorMessage = "";
                break;
            case expire:
                currentKey.mNfcState.errorMessage = "";
                break;
            case hidden:
                currentKey.mNfcState.errorMessage = "";
                break;
            case noKey:
                currentKey.mNfcState.errorMessage = "";
                break;
        }

        if (flag || !TextUtils.isEmpty(currentKey.mNfcState.errorMessage)){
            currentKey.mNfcState.openDoorStartTime = openState.startTime;
            currentKey.mNfcState.openDoorEndTime = openState.endTime;
            // Attempts are reported only for keys with a non-empty cipher.
            if (!TextUtils.isEmpty(currentKey.cipher)){
                saveKey(currentKey, flag);
            }
        }
        currentKey = KeyBean.EMPTY;
        openState.reset();
        currentKey.release();
    }
}
