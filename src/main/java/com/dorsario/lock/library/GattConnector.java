/*
 * Connects to a lock over Bluetooth LE GATT for the inherited connector flow. `doConnect` opens
 * the link with a fresh `BleGattCallback` carrying the request, response and listener.
 * `sendCommand` hands the current gatt handle and new request to that same callback, so
 * `doConnect` must run first.
 */
package com.dorsario.lock.library;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

@TargetApi(18)
class GattConnector extends LockConnector {

    private BluetoothGatt bluetoothGatt;
    private BleGattCallback gattCallback;

    GattConnector(Context context, LockCommand request, Response response, LockOpenCallBack listener) {
        super(context, request, response, listener);
    }

    @Override
    protected void doConnect(LockOpenCallBack listener) {
        gattCallback = new BleGattCallback(request, response, listener);
        // On API 23 and later the call can fix the transport to LE. Earlier versions look up the
        // four-argument method by reflection and, if that throws, fall back to the three-argument
        // call.
        if (Build.VERSION.SDK_INT >= 23) {
            bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            try {           //反射方法调用
                Method connect = bluetoothDevice.getClass().getMethod("connectGatt", new Class[]{Context.class, Boolean.TYPE, BluetoothGattCallback.class, Integer.TYPE});
                bluetoothGatt = (BluetoothGatt) connect.invoke(bluetoothDevice, mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (Exception e) {            //若出现错误,则调用自带API进行连接
                bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, gattCallback);
            }
        }
        // No handle means the adapter is off or missing; otherwise high connection priority is
        // requested on API 21 and later.
        if (bluetoothGatt == null) {
            listener.onError(Response.ERROR_BLUETOOTH_IS_NOT_ENABLED);
        } else if (Build.VERSION.SDK_INT >= 21) {
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    @Override
    protected void sendCommand(LockOpenCallBack listener) {
        gattCallback.restart(bluetoothGatt, request, response, listener);
    }

    @Override
    protected void disconnect() {
        // Clearing the field makes a second `disconnect` call a no-op.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }
}
