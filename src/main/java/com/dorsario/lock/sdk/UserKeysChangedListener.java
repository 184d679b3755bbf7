/*
 * Callback that receives a list of keys of type T.
 */
package com.dorsario.lock.sdk;

import java.util.List;

public interface UserKeysChangedListener<T> {
    public void onChanged(List<T> keys);
}
