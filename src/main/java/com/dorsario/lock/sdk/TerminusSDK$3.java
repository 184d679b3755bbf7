package com.dorsario.lock.sdk;

import com.dorsario.lock.library.scan.ScanDevice;
import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.key.bean.KeyBean;
import com.dorsario.lock.sdk.key.AuthCheckCallBack;

/**
 * After the auth check passes, it runs the Bluetooth path only when IsLimitOpen is negative, and
 * it always runs the network path.
 */
class TerminusSDK$3 implements AuthCheckCallBack {
    KeyBean bean;
    int openType;
    TerminusSDK sdk;
    OpenDoorCallBack doorCallBack;
    TerminusSDK.InnerOpenCallBack innerCallBack;

    @Override
    public void onDeviceFound(final ScanDevice sd) {

        try {
            if (bean.IsLimitOpen < 0) {
                sdk.openBluetooth(bean, innerCallBack);
            } else {
                //是否仅支持设置的WiFi开门
                innerCallBack.localFailed = true;
            }
            sdk.openWithFetch(bean, openType, innerCallBack);
        } catch (TerminusCheckException e1) {
            e1.printStackTrace();
            doorCallBack.onFail(-1, e1.getMessage());
        }
    }

    @Override
    public void onScanTimeout() {
        // Auth failure goes straight to doorCallBack, which must be non-null here.
        doorCallBack.onFail(110003, null);
    }

}
