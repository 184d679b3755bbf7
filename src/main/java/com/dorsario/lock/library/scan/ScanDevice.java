package com.dorsario.lock.library.scan;

import android.bluetooth.BluetoothDevice;

/**
 * One lock seen by the scan, with the RSSI and time of its last advertisement.
 */
public class ScanDevice {
    public final BluetoothDevice device;
    final int rssi;
    private final long timestamp;

    ScanDevice(BluetoothDevice device, int rssi, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        String name;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            name = null;
        }
        return "ScanDevice{address=" + getAddress() + ", name=" + name + ", rssi=" + rssi + "}";
    }
}
