package com.dorsario.lock.sdk.key;

/**
 * Callback for asynchronously fetched data
 */
public interface FetchDataCallBack<T>{
    /**
     * Every caller in this package posts both methods to the main looper, so they run on the UI
     * thread.
     */
    void onSuccess(T data);
    void onFailed(int failCode, String failMessage);
}
