package com.dorsario.lock.sdk;

/**
 * Forwards every result, from either path, straight to doorCallBack, so with two paths it may fire
 * more than once.
 */
class TerminusSDK$1 extends TerminusSDK.InnerOpenCallBack {
    OpenDoorCallBack doorCallBack;

    TerminusSDK$1(TerminusSDK outer) {
        outer.super();
    }

    @Override
    void onResult(boolean isNet) {
        if (doorCallBack != null) {
            doorCallBack.onSuccess();
        }

    }

    @Override
    void onResult(boolean isNet, int errorCode, String errorMsg) {
        if (doorCallBack != null) {
            doorCallBack.onFail(errorCode, errorMsg);
        }

    }

}
