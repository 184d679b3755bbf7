package com.dorsario.lock.sdk;

import android.util.Log;

import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.key.bean.KeyBean;

/**
 * Merges the local and network results into at most one success report and one failure report.
 */
class TerminusSDK$2 extends TerminusSDK.InnerOpenCallBack {
    KeyBean bean;
    TerminusSDK sdk;
    OpenDoorCallBack doorCallBack;

    TerminusSDK$2(TerminusSDK outer) {
        outer.super();
    }

    @Override
    void onResult(boolean isNet) {
        if (sdk.DEBUG_LOG()) {
            Log.d("TerminusSDK", "onSuccess: isNet:" + isNet);
        }

        // The net success calls unlockByCipher only when the local path has not reported yet.
        if (isNet) {
            if (!localSucceeded && !localFailed) {
                try {
                    sdk.unlockByCipher(bean);
                } catch (TerminusCheckException e1) {
                    e1.printStackTrace();
                }
            }
            // The success flag is set after the check, so only the first success reaches
            // doorCallBack.
            if (!anySucceeded() && doorCallBack != null) {
                doorCallBack.onSuccess();
            }
            netSucceeded = true;
        } else {
            if (!anySucceeded() && doorCallBack != null) {
                doorCallBack.onSuccess();
            }
            localSucceeded = true;
        }
    }

    @Override
    void onResult(boolean isNet, int errorCode, String errorMsg) {
        if (sdk.DEBUG_LOG()) {
            Log.d("TerminusSDK", "onFail:  isNet:" + isNet);
        }
        if (isNet) {
            netFailed = true;
        } else {
            localFailed = true;
        }
        // Failure is reported only after both paths fail, with the error of whichever failed last.
        if (allFailed() && doorCallBack != null) {
            doorCallBack.onFail(errorCode, errorMsg);
        }
    }

}
