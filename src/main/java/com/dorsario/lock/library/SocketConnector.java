/*
 * Connects to a lock through a `BluetoothSocketManager` over an insecure RFCOMM socket.
 * `doConnect` creates the manager and starts connecting, which sends the first request once
 * linked. `sendCommand` passes later requests to it, and `disconnect` stops the manager and drops
 * it.
 */
package com.dorsario.lock.library;

import android.content.Context;

class SocketConnector extends LockConnector {

    private BluetoothSocketManager socketManager;

    public SocketConnector(Context context, LockCommand request, Response response, LockOpenCallBack listener) {
        super(context, request, response, listener);
    }

    @Override
    protected void doConnect(LockOpenCallBack listener) {
        socketManager = new BluetoothSocketManager(bluetoothAdapter, request, response, listener);
        socketManager.connect(bluetoothDevice, false);
    }

    @Override
    protected void sendCommand(LockOpenCallBack listener) {
        socketManager.send(request, response, listener);
    }

    @Override
    protected void disconnect() {
        if (socketManager != null) {
            socketManager.stop();
            socketManager = null;
        }
    }
}
