package com.dorsario.lock.sdk.key;

import com.dorsario.lock.library.scan.ScanDevice;

/**
 * Callbacks for scanning a filtered device
 */
public interface AuthCheckCallBack{
    /**
     * Search for devices called back
     */
    void onDeviceFound(ScanDevice device);

    /**
     * Search for timeout callbacks
     */
    void onScanTimeout();
}
