/*
 * Process-wide singleton that holds the application context and an enabled flag, and reads the
 * access token and app key from SdkPreferences on every call instead of caching them.
 */
package com.dorsario.lock.sdk;

import android.content.Context;

import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.sdk.prefs.SdkPreferences;
import com.dorsario.lock.sdk.check.TerminusCheckException;

public class TslConfig {
    /**
     * Defaults to true and changes only through setEnabled.
     */
    private boolean enabled = true;
    private final Context mContext;
    private static TslConfig instance;

    private TslConfig(Context context) {
        mContext = context.getApplicationContext();
    }

    public static TslConfig getInstance(Context context) {
        if (instance == null) {
            // Synchronizes on AppConfig.class, not this class, so creation contends with any code
            // locking that same class object.
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new TslConfig(context);
                }
            }
        }

        return instance;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public String getAccessToken() {
        return SdkPreferences.getAccessToken(mContext);
    }

    public String getSdkVersion() {
        return "2.0.0";
    }

    public String getAppKey() throws TerminusCheckException {
        return SdkPreferences.getAppKey(mContext);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }
}
