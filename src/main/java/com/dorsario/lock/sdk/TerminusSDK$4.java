package com.dorsario.lock.sdk;

/**
 * Passes each result through without merging, like TerminusSDK$1.
 */
class TerminusSDK$4 extends TerminusSDK.InnerOpenCallBack {
    OpenDoorCallBack doorCallBack;

    TerminusSDK$4(TerminusSDK outer) {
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
