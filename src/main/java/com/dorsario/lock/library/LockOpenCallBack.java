/*
 * Receives the outcome of a lock exchange: either a parsed `Response` or an integer error code.
 */
package com.dorsario.lock.library;

public interface LockOpenCallBack {
    void onError(int errCode);

    void onSuccess(Response result);
}
