/*
 * Runs a request/response exchange with a lock over a classic Bluetooth RFCOMM socket, using two
 * worker threads. `connect` starts a `ConnectThread` that blocks on `socket.connect`; on success
 * `onConnected` swaps in a `ConnectedThread`, sets state 3 and writes the pending request. The
 * `ConnectedThread` keeps reading and gathers chunks in `receivedData` until the `Response`
 * reports the reply complete. It then parses the reply and reports to the listener, resending on a
 * lost-package reply. `request`, `response`, `listener`, `state` and the thread fields are shared
 * by callers and both threads, mostly under this object's monitor.
 */
package com.dorsario.lock.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.dorsario.lock.library.response.AddFingerPrintResponse;
import com.dorsario.lock.library.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSocketManager {
    /**
     * The standard Serial Port Profile UUID, used for both secure and insecure sockets.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter bluetoothAdapter;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Bytes gathered for the current request. `connect`, `send` and a lost-package resend clear
     * it, so earlier text does not mix into a new reply.
     */
    private byte[] receivedData;
    // 0: none, 2: connecting, 3: connected
    private int state;

    /**
     * The current exchange; `send` replaces these so the reader thread parses and reports with the
     * latest response and listener.
     */
    private LockCommand request;
    private Response response;
    private LockOpenCallBack listener;

    public BluetoothSocketManager(BluetoothAdapter bluetoothAdapter, LockCommand request, Response response, LockOpenCallBack listener) {
        this.request = request;
        this.response = response;
        this.listener = listener;
        this.bluetoothAdapter = bluetoothAdapter;
        this.state = 0;
    }

    private synchronized void setState(int state) {
        if (AppConfig.DEBUG_LOG()) {
            Log.d("BluetoothSocket", "setState() " + this.state + " -> " + state);
        }
        this.state = state;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * An attempt still in progress (state 2) is cancelled, and any open connection is always
     * closed, so at most one of each thread is live. The socket is created in the `ConnectThread`
     * constructor, so a creation failure reaches the listener before the thread starts.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        if (AppConfig.DEBUG_LOG()) {
            Log.d("BluetoothSocket", "connect to: " + device);
        }

        if (state == 2) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        receivedData = null;
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(2);
    }

    /**
     * Works only on an open link: in any other state the listener gets `ERROR_OPENING` and nothing
     * is sent. The fields are swapped before writing so the reader matches the reply to this
     * request.
     */
    public synchronized void send(LockCommand request, Response response, LockOpenCallBack listener) {
        if (state != 3) {
            listener.onError(Response.ERROR_OPENING);
            return;
        }
        receivedData = null;
        this.request = request;
        this.response = response;
        this.listener = listener;
        byte[] send = request.encodeBytes();
        write(send);
    }

    /**
     * Called on the `ConnectThread` after `socket.connect` returns. `ConnectThread.run` has
     * already cleared `connectThread` under the lock, so the cancel below does not close the
     * socket just opened.
     */
    public synchronized void onConnected(BluetoothSocket socket, BluetoothDevice
            device, final String socketType) {
        if (AppConfig.DEBUG_LOG()) {
            Log.d("BluetoothSocket", "connected, Socket Type:" + socketType);
        }

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();
        // State 3 is set before writing because `write` drops data in any other state.
        setState(3);
        byte[] send = request.encodeBytes();
        write(send);
    }

    /**
     * Closing each socket is what ends a blocked read or connect in the workers; state 0 then
     * makes `send` and `write` refuse.
     */
    public synchronized void stop() {
        if (AppConfig.DEBUG_LOG()) {
            Log.d("BluetoothSocket", "stop");
        }
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(0);
    }

    /**
     * The thread is taken under the lock but written to outside it, so a blocking write does not
     * hold up `connect`, `send` or `stop`. Data is dropped without notice unless state is 3.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3) return;
            r = connectedThread;
        }
        r.write(out);
    }

    /**
     * Runs on the `ConnectThread` and reports code 200020; state is left unchanged.
     */
    private void connectionFailed() {
        if (AppConfig.DEBUG_LOG()) {
            Log.w("BluetoothSocket", "connectionFailed");
        }
        listener.onError(200020);
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private String socketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            BluetoothSocket tmp = null;
            // If socket creation throws, the listener is told Bluetooth is not enabled and
            // `socket` stays null, which makes `run` return at once.
            socketType = secure ? "Secure" : "Insecure";
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                }
            } catch (IOException e) {
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothSocket", "Socket Type: " + socketType + "create() failed", e);
                }
                listener.onError(Response.ERROR_BLUETOOTH_IS_NOT_ENABLED);
            }
            socket = tmp;
        }

        @Override
        public void run() {
            if (socket == null) return;

            if (AppConfig.DEBUG_LOG()) {
                Log.i("BluetoothSocket", "BEGIN mConnectThread SocketType:" + socketType);
            }
            setName("ConnectThread" + socketType);

            // Always cancel discovery because it will slow down a connection
            if (Build.VERSION.SDK_INT < 18) {
                bluetoothAdapter.cancelDiscovery();
            }

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
            } catch (IOException e) {
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothSocket", "connect fail ", e);
                }
                // Close the socket
                try {
                    socket.close();
                } catch (IOException e2) {
                    if (AppConfig.DEBUG_LOG()) {
                        Log.e("BluetoothSocket", "unable to close() " + socketType + " socket during connection failure", e2);
                    }
                }
                connectionFailed();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothSocketManager.this) {
                connectThread = null;
            }

            // Start the connected thread
            onConnected(socket, device, socketType);
        }

        public void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothSocket", "close() of connect " + socketType + " socket failed", e);
                }
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            if (AppConfig.DEBUG_LOG()) {
                Log.d("BluetoothSocket", "create ConnectedThread: " + socketType);
            }
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothSocket", "temp sockets not created", e);
                }
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        @Override
        public void run() {
            if (AppConfig.DEBUG_LOG()) {
                Log.i("BluetoothSocket", "BEGIN mConnectedThread");
            }
            // A reply may arrive over several reads of up to 1024 bytes, so chunks are joined in
            // `receivedData`. For example, reads of "ab" then "cd" give `allInputValue` "abcd".
            byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Read from the InputStream
                    bytes = inputStream.read(buffer);
                    if (bytes > 0) {
                        String inputValue = new String(buffer, 0, bytes);
                        if (AppConfig.DEBUG_LOG()) {
                            Log.i("BluetoothGatt", "ConnectedThread read data packet value: " + inputValue);
                        }

                        byte[] currentReceivedData = new byte[bytes];
                        System.arraycopy(buffer, 0, currentReceivedData, 0, bytes);
                        if (receivedData == null) {
                            receivedData = currentReceivedData;
                        } else {
                            receivedData = Utils.concat(receivedData, currentReceivedData);
                        }
                        String allInputValue = new String(receivedData);
                        if (AppConfig.DEBUG_LOG()) {
                            Log.i("BluetoothGatt", "ConnectedThread readed value: " + allInputValue);
                        }

                        // Completion is judged on the joined text, but a chunk that is exactly
                        // "00" never triggers parsing. `AddFingerPrintResponse` is parsed from the
                        // latest chunk alone; every other response is parsed from the whole joined
                        // text.
                        if (response.isEnd(allInputValue) && !"00".equals(inputValue)) {
                            if (response instanceof AddFingerPrintResponse) {
                                response.parse(inputValue);
                            } else {
                                response.parse(allInputValue);
                            }
                            // Fingerprint device errors reach `onSuccess` as results. A
                            // lost-package reply clears the buffer and resends the same request,
                            // with no retry limit here; any other code goes to `onError`.
                            if (response.isSuccess() || isDeviceError()) {
                                listener.onSuccess(response);
                            } else if (response.getErrCode() == Response.ERROR_LOSE_PACKAGE) {
                                if (AppConfig.DEBUG_LOG()) {
                                    Log.i("BluetoothSocket", "loss package");
                                }
                                receivedData = null;
                                write(request.encodeBytes());
                            } else {
                                listener.onError(response.getErrCode());
                            }
                        }
                    }
                } catch (IOException e) {
                    // Code 200021 is reported only while state is still 3; either way the loop
                    // ends and the thread finishes. A link that drops under the current thread
                    // leaves state 0, so later sends are refused.
                    if (3 == BluetoothSocketManager.this.getState()) {
                        if (AppConfig.DEBUG_LOG()) {
                            Log.e("BluetoothSocket", "disconnected", e);
                        }
                        listener.onError(200021);
                    }
                    synchronized (BluetoothSocketManager.this) {
                        if (connectedThread == this) {
                            connectedThread = null;
                            setState(0);
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Write failures are only logged, so the listener hears nothing about them.
         */
        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothSocket", "Exception during write", e);
                }
            }
        }

        public void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothSocket", "close() of connect socket failed", e);
                }
            }
        }
    }

    // Fingerprint error codes that are still delivered as a result
    private boolean isDeviceError() {
        // Codes -3000 to -3003 from an `AddFingerPrintResponse` count as deliverable results; for
        // any other response type this is always false.
        if (response instanceof AddFingerPrintResponse) {
            return response.getErrCode() == -3000
                    || response.getErrCode() == -3001
                    || response.getErrCode() == -3002
                    || response.getErrCode() == -3003;
        }
        return false;
    }
}
