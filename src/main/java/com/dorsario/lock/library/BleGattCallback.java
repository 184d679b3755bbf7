/*
 * Drives one command exchange with a lock over a BLE GATT link as a chain of callbacks that
 * advance the shared atomic state: 0 idle, 1 connected, 2 enabling notifications, 3 first packet
 * sent, 4 further packets sent, 5 all packets sent, 6 reply arriving, 7 reply complete. Connecting
 * schedules service discovery, discovery enables notifications on one characteristic, and the
 * descriptor write starts sending the command's packets to another characteristic, one packet per
 * write callback. Notifications are gathered until the Response reports an end, then parsed, and
 * the callback receives success or an error code. Timed tasks on AppConfig.scheduler report steps
 * that stall.
 */
package com.dorsario.lock.library;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.dorsario.lock.library.response.AddFingerPrintResponse;
import com.dorsario.lock.library.util.Utils;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleGattCallback extends BluetoothGattCallback {

    /**
     * Last newState seen; the delayed discovery task reads it to learn whether the link survived
     * the 500 ms wait.
     */
    private int connectionState;
    /**
     * Time of the most recent write callback, in milliseconds.
     */
    long startTime = 0;
    /**
     * Reply bytes joined across notifications; cleared only by restart and by the 3008 resend, so
     * a new reply never appends to an old one.
     */
    private byte[] receivedBytes;
    /**
     * Walks the current command's packets; recreated by writeNextPacket and advanced by each write
     * callback.
     */
    private Iterator<byte[]> dataIterator;
    private String readResult;
    private BluetoothGattService gattService;
    /**
     * Step of the exchange; the compareAndSet guards keep each transition from firing twice when
     * callbacks and timed tasks race.
     */
    private final AtomicInteger state = new AtomicInteger(0);
    LockOpenCallBack callback;
    private LockCommand command;
    private Response response;


    public BleGattCallback(LockCommand command, Response response, LockOpenCallBack callback) {
        this.command = command;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        connectionState = newState;
        if (AppConfig.DEBUG_LOG()) {
            Log.i("BluetoothGatt", "status: " + status + " ,newState: " + connectionState);
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Only the first connected event from state 0 schedules discovery; repeated events are
            // ignored.
            if (state.compareAndSet(0, 1)) {
                AppConfig.scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Discovery runs 500 ms later, and only if no other state change has
                        // replaced CONNECTED in the meantime.
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            boolean isSupport = gatt.discoverServices();
                            if (AppConfig.DEBUG_LOG()) {
                                Log.i("BluetoothGatt", "Attempting to start service discovery:" + isSupport);
                            }
                        } else {
                            // The link dropped during the wait, so the state returns to 0 and
                            // 200002 is reported once.
                            if (state.compareAndSet(1, 0)) {
                                if (AppConfig.DEBUG_LOG()) {
                                    Log.e("BluetoothGatt", "Attempting to start service discovery: STATE_DISCONNECTED retry connect: ");
                                }
                                callback.onError(200002);
                            }
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            AppConfig.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // Reports 200001 two seconds after a disconnect only while the state is 0; a
                    // disconnect in the middle of an exchange leaves the state unchanged and
                    // reports nothing here.
                    if (state.get() == 0) {
                        callback.onError(200001);
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS);

        } else {
            if (AppConfig.DEBUG_LOG()) {
                Log.e("BluetoothGatt", "BluetoothGatt onConnectionStateChange not 0 nor 2");
            }
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        if (AppConfig.DEBUG_LOG()) {
            Log.i("BluetoothGatt", "onServicesDiscovered");
        }
        gattService = gatt.getService(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"));
        if (gattService != null) {
            // Without the service the state stays at 1 and nothing more happens; the 1→2 guard
            // keeps a repeated discovery from enabling notifications twice.
            if (state.compareAndSet(1, 2)) {
                enableNotification(gatt);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String uuid = descriptor.getUuid().toString();
        if (AppConfig.DEBUG_LOG()) {
            Log.i("BluetoothGatt", "onDescriptorWrite: " + uuid + " status: " + status);
        }
        if ("00002902-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful descriptor write ends the enabling step and sends the command; a
                // failed write leaves the state at 2 for the enableNotification watchdog to time
                // out.
                if (state.compareAndSet(2, 3)) {
                    writeNextPacket(gatt);
                }
            } else {
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothGatt", "BluetoothGatt onDescriptorWrite enableNotification false");
                }
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String uuid = characteristic.getUuid().toString();
        if (AppConfig.DEBUG_LOG()) {
            Log.i("BluetoothGatt", "onCharacteristicWrite: " + uuid + " status: " + status);
        }
        // Each write callback sends the next packet. With three packets: writeNextPacket sends the
        // first (state 3), its callback moves to 4 and sends the second, the next sends the third,
        // and the fourth finds the iterator empty and moves to 5.
        state.compareAndSet(3, 4);
        startTime = System.currentTimeMillis();
        if (dataIterator.hasNext()) {
            BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"));
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            byte[] data = dataIterator.next();
            writeCharacteristic.setValue(data);
            boolean ret = gatt.writeCharacteristic(writeCharacteristic);
            if (AppConfig.DEBUG_LOG()) {
                Log.i("BluetoothGatt", "writeCharacteristic fenbao data: " + new String(data) + " ret: " + ret);
            }
        } else {
            // Only the first callback after the last packet moves the state to 5; later ones only
            // log.
            if (state.compareAndSet(4, 5)) {
                if (AppConfig.DEBUG_LOG()) {
                    Log.i("BluetoothGatt", "onCharacteristicWrite: write data completed");
                }
            } else {
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothGatt", "onCharacteristicWrite: all have writed, should not receive again");
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            // The first notification after sending clears any earlier result.
            if (state.compareAndSet(5, 6)) {
                readResult = null;
            }
        }
        byte[] value = characteristic.getValue();
        // Concatenated so that a reply split over several notifications can be tested as a whole.
        if (receivedBytes == null) {
            receivedBytes = value;
        } else {
            receivedBytes = Utils.concat(receivedBytes, value);
        }
        String strData = new String(value);
        String ret = null;
        if (AppConfig.DEBUG_LOG()) {
            Log.i("BluetoothGatt", "onCharacteristicChanged read data packet value: " + strData);
        }
        String allData = new String(receivedBytes);
        if (AppConfig.DEBUG_LOG()) {
            Log.i("BluetoothGatt", "onCharacteristicChanged readed value: " + allData);
        }
        // Returns to wait for more data unless the response sees an end in the accumulated text;
        // an end whose latest packet is exactly "00" is also ignored.
        if (response.isEnd(allData)) {
            if (!"00".equals(strData)) {
                ret = allData;
            } else {
                return;
            }
        }
        if (ret != null) {
            readResult = ret;
            state.set(7);
        } else {
            return;
        }
        String uuid = characteristic.getUuid().toString();
        if (AppConfig.DEBUG_LOG()) {
            Log.i("BluetoothGatt", "onCharacteristicChanged uuid: " + uuid + "  read value: " + readResult);
        }
        // Fingerprint responses are parsed from the latest packet only, all others from the whole
        // accumulated reply.
        if (response instanceof AddFingerPrintResponse) {
            response.parse(strData);
        } else {
            response.parse(readResult);
        }
        // The fingerprint codes that isAuthError matches go to onSuccess rather than onError.
        if (response.isSuccess() || isAuthError()) {
            callback.onSuccess(response);
        } else {
            // Code 3008 drops the buffered reply and resends the whole command from its first
            // packet on the same link; any other code goes to onError.
            if (response.getErrCode() == Response.ERROR_LOSE_PACKAGE) {
                receivedBytes = null;
                state.set(3);
                writeNextPacket(gatt);
            } else {
                callback.onError(response.getErrCode());
            }
        }
    }

    /**
     * 使能特征通知. 当手机上的连接特征有变化时，设备发送通知到手机
     */
    void enableNotification(final BluetoothGatt gatt) {
        // Locked as in onCharacteristicChanged, which also clears readResult.
        synchronized (this) {
            readResult = null;
        }
        // Notifications come from this characteristic, while packets go to the one used by
        // writeNextPacket; if it is missing the state stays at 2 and no watchdog starts.
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"));
        if (characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean ret = gatt.writeDescriptor(descriptor);
            if (AppConfig.DEBUG_LOG()) {
                Log.i("BluetoothGatt", "writeDescriptor ret: " + ret);
            }
            AppConfig.scheduler.submit(new Runnable() {
                @Override
                public void run() {
                    int cnt = 0;
                    boolean needTimeout = false;
                    // Watchdog that polls every millisecond while the descriptor write is pending;
                    // after more than 5000 polls (at least about five seconds) still at state 2,
                    // it resets to 0 and reports 200003.
                    while (state.get() == 2) {
                        cnt++;
                        LockConnector.sleepMillis(1);
                        if (cnt > 5000) {
                            needTimeout = true;
                            break;
                        }
                    }
                    if (needTimeout) {
                        // The guard stops the timeout if the descriptor callback advanced the
                        // state at the last moment.
                        if (state.compareAndSet(2, 0)) {
                            callback.onError(200003);
                        }
                    }
                }
            });
        }
    }

    private void writeNextPacket(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"));
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // Starts again from the first packet every time, so both the first send and the 3008
        // resend transmit the full command.
        dataIterator = command.iterator();
        byte[] data = dataIterator.next();
        if (data != null) {
            characteristic.setValue(data);
            boolean ret = gatt.writeCharacteristic(characteristic);
            if (AppConfig.DEBUG_LOG()) {
                Log.i("BluetoothGatt", "writeCharacteristic data: " + new String(data) + " ret: " + ret);
            }
        }
    }

    /**
     * Reuses a connected link for a new command: clears the old reply, swaps in the new command,
     * response and callback, and jumps straight to state 3, skipping discovery and notification
     * setup.
     */
    public void restart(BluetoothGatt gatt, LockCommand command, Response response, LockOpenCallBack callBack) {
        readResult = null;
        this.receivedBytes = null;
        this.command = command;
        this.response = response;
        this.callback = callBack;
        this.state.set(3);
        writeNextPacket(gatt);
    }

    /**
     * True only for a fingerprint response whose code is -3000, -3001, -3002 or -3003.
     */
    private boolean isAuthError() {
        return response instanceof AddFingerPrintResponse && (response.getErrCode() == -3000
                || response.getErrCode() == -3001
                || response.getErrCode() == -3002
                || response.getErrCode() == -3003);
    }
}
