/*
 * Static accessors for the SDK's private preferences file, holding the app key, access token, user
 * phone and cached authorization JSON. Getters return null for a key never written, and setters
 * write through SharedPreferencesCompat.apply.
 */
package com.dorsario.lock.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorsario.lock.library.compat.SharedPreferencesCompat;

public class SdkPreferences {

    /**
     * Created from the first context passed in and reused afterwards, whatever context later
     * callers supply.
     */
    private static SharedPreferences prefs = null;

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("terminus_sdk",
                    Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void setAppKey(Context context,String appKey) {
        SharedPreferences.Editor editor =
            SdkPreferences.getPrefs(context).edit().putString("app_key", appKey);
        SharedPreferencesCompat.apply(editor);
    }

    public static String getAppKey(Context context) {
        return SdkPreferences.getPrefs(context).getString("app_key", null);
    }

    public static String getAccessToken(Context context) {
        return SdkPreferences.getPrefs(context).getString("access_token", null);
    }
    public static void setAccessToken(Context context,String token) {
        SharedPreferences.Editor editor =
                SdkPreferences.getPrefs(context).edit().putString("access_token", token);
        SharedPreferencesCompat.apply(editor);
    }

    public static String getUserPhone(Context context) {
        return SdkPreferences.getPrefs(context).getString("user_phone", null);
    }
    public static void setUserPhone(Context context,String phone) {
        // A null or empty phone is ignored, so the previous value stays and cannot be cleared
        // through this method.
        if (!TextUtils.isEmpty(phone)) {
            SharedPreferences.Editor editor = SdkPreferences.getPrefs(context).edit();
            editor.putString("user_phone", phone);
            SharedPreferencesCompat.apply(editor);
        }
    }

    public static String getCheckJson(Context context) {
        return SdkPreferences.getPrefs(context).getString("check_json", null);
    }

    public static void setCheckJson(Context context,String json) {
        // An empty or null JSON is ignored, so the last cached authorization result survives an
        // empty write.
        if (!TextUtils.isEmpty(json)) {
            SharedPreferences.Editor editor = SdkPreferences.getPrefs(context).edit();
            editor.putString("check_json", json);
            SharedPreferencesCompat.apply(editor);
        }
    }



}
