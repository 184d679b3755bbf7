/*
 * Reads user and device details stored as strings in the private "sdk" preferences file through
 * one cached SharedPreferences.
 */
package com.dorsario.lock.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class DeviceInfoUtil {
    /**
     * Loaded on first use and then shared by every getter.
     */
    private static SharedPreferences prefs = null;

    public static SharedPreferences getPrefs(Context context) {
        // The first caller's context opens the file; later contexts are ignored.
        if (prefs == null) {
            prefs = context.getSharedPreferences("sdk", Activity.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getUserId(Context context) {
        // Each getter returns null when its key has never been stored.
        return getPrefs(context).getString("user_id", null);
    }

    public static String getUserPhone(Context context) {
        return getPrefs(context).getString("user_phone", null);
    }

    public static String getUserLatitude(Context context) {
        return getPrefs(context).getString("user_latitude", null);
    }

    public static String getUserLongitude(Context context) {
        return getPrefs(context).getString("user_longitude", null);
    }

    public static String getApplicationType(Context context) {
        return getPrefs(context).getString("application_type", null);
    }

    public static String getChannelId(Context context) {
        return getPrefs(context).getString("channel_id", null);
    }

    public static String getEquipmentId(Context context) {
        return getPrefs(context).getString("equipment_id", null);
    }
}
