package com.dorsario.lock.library.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans through the adapter's BluetoothLeScanner and keeps one entry per lock address.
 */
public class BleScanManager {
    private static BleScanManager instance;
    private final Context mContext;
    private final Map<String, ScanDevice> devices = new ConcurrentHashMap<>();
    private volatile boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanDevice device = new ScanDevice(result.getDevice(), result.getRssi(), System.currentTimeMillis());
            devices.put(device.getAddress(), device);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
        }
    };

    private BleScanManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static BleScanManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BleScanManager.class) {
                if (instance == null) {
                    instance = new BleScanManager(context);
                }
            }
        }
        return instance;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    public synchronized void startScan() {
        BluetoothLeScanner scanner = getScanner();
        if (!scanning && scanner != null) {
            scanner.startScan(scanCallback);
            scanning = true;
        }
    }

    public synchronized void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanning && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public List<ScanDevice> getScanDevices() {
        return new ArrayList<>(devices.values());
    }

    public void removeTimeOutDevice(String address) {
        devices.remove(address);
    }

    /**
     * The last RSSI seen for the address, or 0 when it was not seen.
     */
    public int getRssi(String mac) {
        ScanDevice device = mac == null ? null : devices.get(mac);
        return device == null ? 0 : device.rssi;
    }
}
