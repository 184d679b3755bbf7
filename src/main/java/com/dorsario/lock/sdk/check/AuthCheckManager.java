/*
 * Caches and queries the server's authorization result for the configured app key.
 * requestAuthCheck posts the key from SdkPreferences on a background thread, to the open-platform
 * endpoint or the regular one depending on the flag set by setPlatformAndCheck. On success it
 * stores the returned CheckAuthBean as JSON through SdkPreferences.setCheckJson.
 * checkSdkAuthorized and isNfcOpen read only that stored JSON, so they answer at once from the
 * last cached result; when it says no, they start another request whose outcome is seen only on a
 * later call. The single instance holds the application context and registers a connectivity
 * receiver when it is created.
 */
package com.dorsario.lock.sdk.check;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.dorsario.lock.library.domain.Result;
import com.dorsario.lock.library.util.JsonUtil;
import com.dorsario.lock.library.util.NetworkUtil;
import com.dorsario.lock.sdk.check.bean.CheckAuthBean;
import com.dorsario.lock.sdk.util.ApiRequest;
import com.dorsario.lock.sdk.prefs.SdkPreferences;

import java.util.HashMap;
import java.util.Map;

public class AuthCheckManager  {


    private static AuthCheckManager instance;
    private final Context mContext;
    private NetworkChangeReceiver receiver;
    /**
     * Chooses both the endpoint and the parameter name for the app key; it stays false until
     * setPlatformAndCheck is called.
     */
    private boolean openPlatform;
    private boolean reconnectPending = true;

    private AuthCheckManager(Context context) {
        // Keeping the application context stops this long-lived singleton from holding on to the
        // caller's Activity or Service.
        this.mContext = context.getApplicationContext();
        registerNetworkReceiver();
    }

    /**
     * Time in milliseconds of the last check started by isNfcOpen; it starts at 0, so the first
     * failing call always starts a request.
     */
    private long lastNfcCheckTime;

    /**
     * Only the context from the first call builds the instance; contexts passed later are ignored.
     */
    public static AuthCheckManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AuthCheckManager.class) {
                if (instance == null) {
                    instance = new AuthCheckManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 设置是否为开放平台并发起校验
     */
    public void setPlatformAndCheck(boolean isOpenPlatform) {
        // The flag is set before the request starts so the new thread builds its URL and
        // parameters from the new value.
        openPlatform = isOpenPlatform;
        Log.d("SdkCheckManager", "check: isOpenPlatform");
        requestAuthCheck();
    }



    private void requestAuthCheck() {
        Log.d("SdkCheckManager", "check: ");
        // Each call starts a new thread and returns at once; the only result is the JSON cached in
        // preferences.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiRequest api = new ApiRequest(
                        openPlatform ? "/OpenApi/Authorization/CheckProductKey" : "/v0/Auth/CheckAuth",
                        openPlatform);
                    Map<String, String> params = new HashMap<>();
                    if (openPlatform) {
                        // Both branches send the same stored key, only under a different parameter
                        // name per endpoint.
                        params.put("ProductKey", SdkPreferences.getAppKey(mContext));
                    } else {
                        params.put("AppKey", SdkPreferences.getAppKey(mContext));
                    }
                    String apiResult = api.post(mContext, params);
                    // Any exception here, including a null parse result or a network failure,
                    // falls to the catch below and is only printed, leaving the cached JSON
                    // unchanged.
                    Result<CheckAuthBean> result = JsonUtil.getGson().fromJson(apiResult, new TypeToken<Result<CheckAuthBean>> () {}.getType());
                    if (result.isSuccess()) {
                        // Only the data part of the envelope is cached; checkSdkAuthorized and
                        // isServiceActive parse it back as a CheckAuthBean.
                        SdkPreferences.setCheckJson(mContext, JsonUtil.getGson().toJson(result.data));
                    } else {
                        Log.e("SdkCheckManager", "/************************************************/\n" +
                            "/*************************\"AppKey is not available\"*****************/\n" +
                            "/************************************************/\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 判断权限是否满足
     * 只针对主体是否可用
     */
    public boolean checkSdkAuthorized() {

        // Looks only at AppKey.IsAvailable; the Services list does not affect this answer.
        String json = SdkPreferences.getCheckJson(mContext);
        boolean available = false;
        if (!TextUtils.isEmpty(json)) {
            CheckAuthBean bean = JsonUtil.getGson().fromJson(json, new TypeToken<CheckAuthBean> () {}.getType());
            if (bean != null && bean.AppKey != null) {
                available = bean.AppKey.IsAvailable;
            }
        }
        // A missing cache, a missing AppKey or IsAvailable false all start a new background check,
        // so a first call usually returns false.
        if (!available) {
            Log.d("SdkCheckManager", "checkSdk: ");
            requestAuthCheck();
        }
        return available;
    }
    /**
     * 判断NFC权限是否可用
     * 不可用时最多每5s重新请求一次校验
     */
    public boolean isNfcOpen() {

        boolean available = isServiceActive("NFC_OPEN");
        // Throttles re-checks: if the last request started at t, a failing call at t+3000 ms
        // starts none, while one at t+6000 ms does. The timestamp changes only when a request is
        // actually started.
        if (!available && System.currentTimeMillis() - lastNfcCheckTime > 5000) {
            Log.d("SdkCheckManager", "checkNFC: ");
            requestAuthCheck();
            lastNfcCheckTime = System.currentTimeMillis();
        }
        return available;
    }


    /**
     * 判断某项权限是否开启并且在有效期
     *
     * @param key ServiceKey(如 NFC_OPEN)
     */
    private boolean isServiceActive(String key) {
        boolean available = false;
        String json = SdkPreferences.getCheckJson(mContext);
        if (!TextUtils.isEmpty(json)) {
            CheckAuthBean bean = JsonUtil.getGson().fromJson(json, new TypeToken<CheckAuthBean> () {}.getType());
            if (bean != null && bean.Services != null) {
                for (CheckAuthBean.ServicesBean servicesBean : bean.Services) {
                    // available is reassigned on each entry and the loop stops at the first match,
                    // so an empty list or no matching key gives false. EndTime is in seconds and
                    // is scaled to milliseconds; for example, EndTime 1000 is compared against a
                    // clock value of 1,000,000 ms.
                    available = TextUtils.equals(key, servicesBean.ServiceKey) &&
                        System.currentTimeMillis() <= servicesBean.EndTime * 1000;
                    if (available) {
                        break;
                    }
                }
            }
        }
        return available;
    }

    private void registerNetworkReceiver() {
        // Listens for the platform's connectivity-change broadcast on the application context.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        mContext.registerReceiver(receiver, intentFilter);
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                Log.d("SdkCheckManager", "onReceive: ");
                if (!reconnectPending) {
                    reconnectPending = false;
                    requestAuthCheck();
                }
            }
        }
    }


}
