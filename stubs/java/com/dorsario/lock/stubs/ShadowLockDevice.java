/*
 * STAND-IN part of the lock: Robolectric's BluetoothDevice shadow with the insecure RFCOMM socket
 * that classic locks use, connected to the LockDevice stand-in with that address. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.dorsario.lock.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowLockDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
        LockDevice lock = LockDevice.find(realDevice.getAddress());
        if (lock != null) {
            lock.serve(socket);
        }
        return socket;
    }
}
