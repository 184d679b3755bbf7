/*
 * Scans over BLE for one device whose address equals a given string, and reports it through an
 * AuthCheckCallBack. startScan starts the shared BleScanManager and queues two handler messages: a
 * poll (what 0) after 50 ms and a timeout (what 1) after the given delay. Each poll passes the
 * scan manager's current device list to a new thread. That thread either reports a match, cancels
 * the timeout and stops scanning, or queues the next poll 500 ms later.
 */
package com.dorsario.lock.sdk.key;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dorsario.lock.library.scan.BleScanManager;
import com.dorsario.lock.library.scan.ScanDevice;
import com.dorsario.lock.sdk.check.TerminusCheckException;

import java.util.Collection;
import java.util.List;

/**
 * 授权检测
 */
public class KeyAuthorizer {

    private static KeyAuthorizer sInstance;
    private final Context mContext;

    private String filterAddress;

    private BleScanManager mBluetoothScanManager;

    private AuthCheckCallBack callback;

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that first calls
     * getInstance, and that thread must have one. Polls, the timeout and onScanTimeout all run on
     * that looper.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    List<ScanDevice> list = mBluetoothScanManager.getScanDevices();
                    findFilteredDevice(list);
                    break;
                case 1:
                    // The poll chain ends with the timeout, so no late match follows onScanTimeout.
                    removeMessages(0);
                    if (callback != null){
                        callback.onScanTimeout();
                    }

                    if (mBluetoothScanManager.isScanning()) {
                        mBluetoothScanManager.stopScan();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private KeyAuthorizer(Context context) {
        this.mContext = context.getApplicationContext();
        mBluetoothScanManager =  BleScanManager.getInstance(context);
    }

    /**
     * Double-checked creation: the first context passed decides the instance, and contexts passed
     * to later calls are ignored.
     */
    public static KeyAuthorizer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (KeyAuthorizer.class) {
                if (sInstance == null) {
                    sInstance = new KeyAuthorizer(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * start scan
     * @param timeout search waits for the time
     * @param address filtered the mac address
     */
    public void startScan(long timeout,String address,AuthCheckCallBack callback) throws TerminusCheckException {
        if (TextUtils.isEmpty(address)) {
            throw new TerminusCheckException("The filter device's address is empty");
        }
        // A single callback and address are held. A later startScan replaces those of an earlier
        // one, and drops its pending poll and timeout.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        this.callback = callback;
        filterAddress = address;
        mBluetoothScanManager.startScan();
        mHandler.sendEmptyMessageDelayed(0,50);
        // The timeout is queued after the poll but can fall due before it. With a timeout of 0,
        // message 1 is due at once and the poll 50 ms later, so onScanTimeout fires and removes
        // the poll before any search happens.
        mHandler.sendEmptyMessageDelayed(1,timeout);
    }

    /**
     * The address match uses String.equals, so case and separators must match exactly. On a match,
     * onDeviceFound runs on this new thread, not on the handler's looper.
     */
    private void findFilteredDevice(final Collection<ScanDevice> devices){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScanDevice device = null;
                for (ScanDevice item : devices){
                    if (filterAddress.equals(item.getAddress())){
                        device =  item;
                        break;
                    }
                }
                if (device != null){
                    if (callback != null){
                        callback.onDeviceFound(device);
                    }
                    // Removing the pending timeout, and queuing no further poll, is what ends the
                    // cycle on success.
                    mHandler.removeMessages(1);
                    if (mBluetoothScanManager.isScanning()) {
                        mBluetoothScanManager.stopScan();
                    }
                }else {
                    // No match yet, so poll again. With a 10000 ms timeout, polls at 50 ms and
                    // then about every 500 ms (plus search time) give roughly 20 tries before
                    // message 1 arrives.
                    mHandler.sendEmptyMessageDelayed(0,500);
                }
            }
        }).start();
    }
}
