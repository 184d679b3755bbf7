/*
 * Wraps the open-API key calls: fetching the user's keys, remote control, one-time passwords, and
 * second authorizations with or without an end time. Each static method posts a Runnable to
 * ThreadPoolManager. The Runnable builds a string parameter map with the stored access token,
 * posts it through ApiRequest, and parses the JSON into a Gson Result of the needed type. The
 * outcome is posted to the main looper, so FetchDataCallBack methods run on the UI thread while
 * the network and database work stays on the worker. Any exception in a worker becomes
 * onFailed(-1, "Error !").
 */
package com.dorsario.lock.sdk.key;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.dorsario.lock.library.domain.Result;
import com.dorsario.lock.library.util.JsonUtil;
import com.dorsario.lock.sdk.TerminusOpenSDK;
import com.dorsario.lock.sdk.TslConstants;
import com.dorsario.lock.sdk.UserKeysChangedListener;
import com.dorsario.lock.sdk.db.LockDatabase;
import com.dorsario.lock.sdk.thread.ThreadPoolManager;
import com.dorsario.lock.sdk.util.ApiRequest;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.key.bean.TslOneTimeAuthorizeResponse;
import com.dorsario.lock.sdk.prefs.SdkPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages user keys
 */
public class KeyManager{

    /**
     * Shared by every method here, so success and failure callbacks always arrive on the main
     * thread, in the order they were posted.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 获取钥匙列表
     */
    public static void fetchUserAuths(final Context context, final FetchDataCallBack<ArrayList<TerminusOpenAuthBean>> callback){
        // The callback is also passed as the second argument to postTagged, alongside the work
        // itself.
        ThreadPoolManager.getInstance().postTagged(new Runnable(){
            @Override
            public void run(){
                try
                {
                    ApiRequest requester = new ApiRequest("/OpenApi/Authorization/GetUserAuth", true);
                    Map<String, String> params = new HashMap<>();
                    // Only the access token is sent; the server decides whose keys to return from
                    // it.
                    params.put("AccessToken", SdkPreferences.getAccessToken(context));

                    String json = requester.post(context, params);
                    // The anonymous TypeToken subclass keeps the generic type
                    // Result<ArrayList<TerminusOpenAuthBean>>, so Gson fills result.data with bean
                    // objects and not raw maps.
                    Result<ArrayList<TerminusOpenAuthBean>> result = JsonUtil.getGson().fromJson(json, new TypeToken<Result<ArrayList<TerminusOpenAuthBean>>>(){
                    }.getType());
                    if (result.isSuccess())
                    {
                        // Clear then insert, on the worker thread, so the local table holds
                        // exactly the server's list. An empty list leaves it empty.
                        LockDatabase.getInstance(context).clearOpenAuths();
                        LockDatabase.getInstance(context).insertOpenAuthList(result.data);
                        // Unlike the failure branches, this post happens even when callback is
                        // null, because the keys-changed listeners must still be told.
                        handler.post(new Runnable(){
                            @Override
                            public void run(){
                                if (callback != null)
                                {
                                    callback.onSuccess(result.data);
                                }
                                // Listeners are notified after the callback, on the main thread,
                                // with the same list object.
                                notifyKeysChanged(context, result.data);
                            }
                        });
                    } else
                    {
                        // A server-side failure leaves the stored keys untouched and fires no
                        // listeners.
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
                    // Covers network errors, unparsable JSON, and a null Result, whose isSuccess
                    // call throws and lands here.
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

    /**
     * Called only from the main-thread success post, so listeners run on the UI thread. A null
     * listener list is skipped silently.
     */
    private static void notifyKeysChanged(Context context, ArrayList<TerminusOpenAuthBean> keys){
        List<UserKeysChangedListener> listeners = TerminusOpenSDK.getInstance(context).getKeysChangedListeners();
        if (listeners != null)
        {
            for (UserKeysChangedListener listener : listeners)
            {
                listener.onChanged(keys);
            }
        }
    }

    /**
     * 远程控制
     */
    public static void remoteControl(final Context context, @NonNull final TerminusOpenAuthBean authBean, final TslConstants.RemoteControlCmd
            cmd, final String data, final int openToken, final FetchDataCallBack<Integer> callback){

        // Sends one control command for a key. On success the callback receives the numeric
        // errorCode of the Result, not its data.
        ThreadPoolManager.getInstance().postTagged(new Runnable(){
            @Override
            public void run(){
                try
                {
                    ApiRequest requester = new ApiRequest("/OpenApi/Control/Remote", true);
                    Map<String, String> params = new HashMap<>();
                    // A null mAuthInfo or mDeviceInfo throws inside the try and is reported as
                    // onFailed(-1, "Error !").
                    params.put("AuthId", authBean.mAuthInfo.AuthId);


                    // The enum is mapped to the server's Cmd code: CMD_OPEN_REMOTE sends "1" with
                    // no Data, CMD_PASSTHROUGH sends "0" plus Data, and CMD_OTHER sends "2" plus
                    // Data.
                    switch (cmd)
                    {
                        case CMD_OPEN_REMOTE:
                            params.put("Cmd","1");
                            break;
                        case CMD_PASSTHROUGH:
                            params.put("Cmd","0");
                            params.put("Data",data);
                            break;
                        case CMD_OTHER:
                            params.put("Cmd","2");
                            params.put("Data",data);
                            break;
                        // Any other constant adds no Cmd entry, and the request is still sent.
                        default:
                            break;
                    }

                    // The Mac goes out exactly as stored, colons included, whereas KeyRemoteOpener
                    // strips them.
                    params.put("Mac",authBean.mDeviceInfo.Mac);

                    params.put("AccessToken",SdkPreferences.getAccessToken(context));

                    // The token is sent as decimal text, so 42 becomes "42" and -1 becomes "-1".
                    params.put("OpenToken",""+openToken);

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
                                    // onSuccess reports errorCode, so callers read the success
                                    // code rather than a payload.
                                    callback.onSuccess(result.errorCode);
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

    /**
     * 生成一次性密码
     */
    public static void fetchOneTimePassword(final Context context, final TerminusOpenAuthBean authBean, final FetchDataCallBack<TslOneTimeAuthorizeResponse> callback){

        // Requests a one-time password for the key's device. On success the callback receives the
        // parsed TslOneTimeAuthorizeResponse from result.data.
        ThreadPoolManager.getInstance().postTagged(new Runnable(){
            @Override
            public void run(){
                try
                {
                    ApiRequest requester = new ApiRequest("/OpenApi/Authorization/OncePassword", true);
                    Map<String, String> params = new HashMap<>();
                    // Identifies the lock by DeviceId and Mac; no AuthId is sent for this call.
                    params.put("DeviceId", authBean.mDeviceInfo.DeviceId);
                    params.put("Mac", authBean.mDeviceInfo.Mac);

                    params.put("AccessToken", SdkPreferences.getAccessToken(context));

                    String json = requester.post(context, params);
                    Result<TslOneTimeAuthorizeResponse> result = JsonUtil.getGson().fromJson(json, new TypeToken<Result<TslOneTimeAuthorizeResponse>>(){
                    }.getType());
                    if (result.isSuccess())
                    {
                        if (callback != null)
                        {
                            handler.post(new Runnable(){
                                @Override
                                public void run(){
                                    callback.onSuccess(result.data);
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

    /**
     * 二次授权
     * @param authBean 当前用户自己的密钥bean
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param mobile 被授权人的手机号
     */
    public static void secondAuth(final Context context, @NonNull final TerminusOpenAuthBean authBean, final String mobile, final long startTime,
                                  final long endTime, final FetchDataCallBack<String> callback){

        // Asks the server to share the caller's key with another mobile number for a time window.
        // On success the callback receives the server's message text.
        ThreadPoolManager.getInstance().postTagged(new Runnable(){
            @Override
            public void run(){
                try
                {
                    ApiRequest requester = new ApiRequest("/OpenApi/Authorization/SecondAuth", true);
                    Map<String, String> params = new HashMap<>();
                    params.put("AuthId", authBean.mAuthInfo.AuthId);
                    params.put("Mobile", mobile);
                    // Both bounds are sent as decimal text of the long values, so 1000 becomes
                    // "1000". No order check between startTime and endTime is made here.
                    params.put("StartTime",""+startTime);
                    params.put("EndTime",""+endTime);
                    params.put("AccessToken",SdkPreferences.getAccessToken(context));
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
                                    // The success payload is result.message, not result.data.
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

    /**
     * 开放二次授权(无使用截止日期)
     */
    public static void secondAuthOpenEnded(final Context context, @NonNull final TerminusOpenAuthBean authBean, @NonNull final String mobile, final FetchDataCallBack<String> callback){
        // Same endpoint as secondAuth. No StartTime is sent, and EndTime is fixed at "0" to
        // request a grant with no end.
        ThreadPoolManager.getInstance().postTagged(new Runnable(){
            @Override
            public void run(){
                try
                {
                    ApiRequest requester = new ApiRequest("/OpenApi/Authorization/SecondAuth", true);
                    Map<String, String> params = new HashMap<>();
                    params.put("AuthId", authBean.mAuthInfo.AuthId);
                    params.put("Mobile", mobile);
                    // This literal "0" is the only thing that sets this call apart from
                    // secondAuth's parameters.
                    params.put("EndTime","0");
                    params.put("AccessToken",SdkPreferences.getAccessToken(context));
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
                    // As in the other methods, the exception detail goes only to the stack trace;
                    // the callback always gets code -1.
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
