/*
 * Asks the server to open a lock remotely for a KeyBean. The request runs on a ThreadPoolManager
 * worker and the result is posted back through the main-looper handler. The request carries the
 * app key, the lock's MAC without colons, the access token and an open token. Success hands the
 * server's message to the callback. A server failure passes the server's code and message, and any
 * exception becomes code -1 with "Error !".
 */
package com.dorsario.lock.sdk.key;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.dorsario.lock.library.domain.Result;
import com.dorsario.lock.library.util.JsonUtil;
import com.dorsario.lock.sdk.thread.ThreadPoolManager;
import com.dorsario.lock.sdk.util.ApiRequest;
import com.dorsario.lock.sdk.key.bean.KeyBean;
import com.dorsario.lock.sdk.prefs.SdkPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * remote open lock
 */
public class KeyRemoteOpener{

    /**
     * Bound to the main looper so callbacks reach the UI thread while the request itself runs on a
     * ThreadPoolManager worker.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * remote open
     */
    public static void remoteOpen(final Context context, @NonNull final KeyBean keyBean,final int openToken, final FetchDataCallBack<String> callback){
        // As in KeyManager, the callback is also passed as the tag argument to postTagged.
        ThreadPoolManager.getInstance().postTagged(new Runnable(){
            @Override
            public void run(){
                try
                {
                    // Uses a different endpoint from KeyManager's /OpenApi calls, built with false
                    // as the second ApiRequest argument.
                    ApiRequest requester = new ApiRequest("/v0/Lock/RemoteOpen", false);
                    Map<String, String> params = new HashMap<>();
                    params.put("AppKey", SdkPreferences.getAppKey(context));
                    // Colons are removed, so "AA:BB:CC:DD:EE:FF" is sent as "AABBCCDDEEFF". A null
                    // mac throws here and is reported as onFailed(-1, "Error !").
                    params.put("MacAddress", keyBean.mac.replace(":", ""));
                    params.put("AccessToken", SdkPreferences.getAccessToken(context));
                    // The key is lowercase "opentoken", unlike the "OpenToken" used by
                    // KeyManager.remoteControl; the value is decimal text.
                    params.put("opentoken",""+openToken);

                    String json = requester.post(context, params);
                    Result<String> result = JsonUtil.getGson().fromJson(json, new TypeToken<Result<String>>(){
                    }.getType());
                    if (result.isSuccess())
                    {
                        if (callback != null)
                        {
                            handler.post(new Runnable(){
                                @Override
                                public void run(){
                                    // The success payload is result.message; result.data is not
                                    // read.
                                    callback.onSuccess(result.message);
                                }
                            });
                        }
                    } else
                    {
                        if (callback != null)
                        {
                            handler.post(new Runnable(){
                                @Override
                                public void run(){
                                    callback.onFailed(result.errorCode, result.message);
                                }
                            });
                        }

                    }
                } catch (Exception e)
                {
                    // Network, parsing and null-Result errors all end here, and with a null
                    // callback they are only logged.
                    e.printStackTrace();
                    if (callback != null)
                    {
                        handler.post(new Runnable(){
                            @Override
                            public void run(){
                                callback.onFailed(-1, "Error !");
                            }
                        });
                    }
                }
            }
        }, callback);

    }
}
