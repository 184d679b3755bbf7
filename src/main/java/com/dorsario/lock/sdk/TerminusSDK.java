/*
 * Singleton entry point that gates lock opening behind an init flag and an authorization check,
 * then runs two open paths: a local Bluetooth connect through AppConfig and a remote request
 * through KeyRemoteOpener. Each path reports to an InnerOpenCallBack as onResult(isNet) on success
 * or onResult(isNet, code, msg) on failure, with isNet false for Bluetooth and true for network.
 * The forwarding variant passes every report on, while the merging variant reports the first
 * success and a failure only once both paths have failed. CheckedOpenCallBack starts the paths
 * when a device is found. init must run before any open method, or sdkChecker throws.
 */
package com.dorsario.lock.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.Response;
import com.dorsario.lock.library.LockOpenCallBack;
import com.dorsario.lock.library.scan.ScanDevice;
import com.dorsario.lock.library.domain.TerminusCipherToKeyEntity;
import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.util.Utils;
import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.check.AuthCheckManager;
import com.dorsario.lock.sdk.prefs.SdkPreferences;
import com.dorsario.lock.sdk.key.AuthCheckCallBack;
import com.dorsario.lock.sdk.key.FetchDataCallBack;
import com.dorsario.lock.sdk.key.KeyRemoteOpener;
import com.dorsario.lock.sdk.key.bean.KeyBean;

public class TerminusSDK {
    /**
     * Static, so it is shared by every caller of the singleton; only init sets it, to true.
     */
    private static boolean INIT = false;
    private static boolean DEBUG_LOG = true;
    private static boolean ONLINE_SERVER = false;

    /**
     * sdk是否在debug模式
     */
    public boolean DEBUG_LOG() {
        return DEBUG_LOG;
    }

    private Context mContext;

    private AuthCheckManager mSdkCheckManager;

    private AppConfig mTslBluetoothManager;

    private static TerminusSDK sInstance;

    private TerminusSDK(Context context) {
        // Keeps the application context so the process-wide singleton does not hold on to the
        // Activity or other short-lived context passed in.
        mContext = context.getApplicationContext();
        mSdkCheckManager = AuthCheckManager.getInstance(mContext);
        mTslBluetoothManager = AppConfig.getInstance(context);
    }

    /**
     * Double-checked creation: the context is used only on the first call, and later calls return
     * the existing instance whatever context they pass.
     */
    public static TerminusSDK getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TerminusSDK.class) {
                if (sInstance == null) {
                    sInstance = new TerminusSDK(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化SDK, only the first call has effect; it starts the /v0/Auth/CheckAuth licence check.
     *
     * @param debugLog 是否打开debug日志
     * @param onlineServer 是否使用线上服务器
     */
    public void init(boolean debugLog, boolean onlineServer) {
        // Only the first call applies its flags; later calls with different debugLog or
        // onlineServer values are ignored.
        if (!INIT) {
            TerminusOpenSDK.parseAppKey(mContext);
            INIT = true;
            DEBUG_LOG = debugLog;
            ONLINE_SERVER = onlineServer;
            mTslBluetoothManager.init(debugLog, onlineServer);
            mSdkCheckManager.setPlatformAndCheck(false);
        }
    }

    /**
     * Every open entry point calls this first, so nothing reaches Bluetooth or the network before
     * init and a passing authorization check.
     */
    private void sdkChecker() throws TerminusCheckException {
        if (!INIT) {
            throw new TerminusCheckException("please INIT first");
        }
        if (!mSdkCheckManager.checkSdkAuthorized()) {
            throw new TerminusCheckException();
        }
    }

    /**
     * After the checks, parses the cipher into an entity and disconnects the Bluetooth link for
     * that lock's address; if parsing returns null nothing happens.
     */
    public void unlockByCipher(KeyBean bean) throws TerminusCheckException {
        sdkChecker();

        if (TextUtils.isEmpty(bean.cipher)) {
            throw new TerminusCheckException("cipher is empty");
        }

        TerminusCipherToKeyEntity entity = Utils.parseCipher(bean.cipher);
        if (entity != null) {
            mTslBluetoothManager.disconnect(entity.getLockAddress());
        }
    }

    /**
     * Inner (non-static) class, so every instance needs an enclosing TerminusSDK. The four public
     * flags record each path's outcome, and CheckedOpenCallBack presets localFailed directly.
     */
    abstract class InnerOpenCallBack {

        public boolean netSucceeded;
        public boolean netFailed;
        public boolean localSucceeded;
        public boolean localFailed;

        abstract void onResult(boolean isNet);

        abstract void onResult(boolean isNet, int errorCode, String errorMsg);

        /**
         * Needs both paths to have failed; if one path never reports, this stays false.
         */
        public boolean allFailed() {
            return localFailed && netFailed;
        }

        public boolean anySucceeded() {
            return localSucceeded || netSucceeded;
        }

    }

    /**
     * Forwards every result, from either path, straight to doorCallBack without merging, so with
     * two paths it may fire more than once.
     */
    static class ForwardingOpenCallBack extends InnerOpenCallBack {
        OpenDoorCallBack doorCallBack;

        /**
         * Qualified superclass constructor call, needed because the static subclass extends an
         * inner class and must supply the enclosing TerminusSDK explicitly.
         */
        ForwardingOpenCallBack(TerminusSDK outer) {
            outer.super();
        }

        /**
         * Sets none of the flags, so allFailed and anySucceeded stay false for this variant.
         */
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

    /**
     * Merges the two paths: onSuccess goes to doorCallBack at most once, for whichever path
     * succeeds first, and onFail only after both paths have failed. bean and sdk must be set
     * before results arrive.
     */
    static class MergingOpenCallBack extends InnerOpenCallBack {
        KeyBean bean;
        TerminusSDK sdk;
        OpenDoorCallBack doorCallBack;

        MergingOpenCallBack(TerminusSDK outer) {
            outer.super();
        }

        @Override
        void onResult(boolean isNet) {
            if (sdk.DEBUG_LOG()) {
                Log.d("TerminusSDK", "onSuccess: isNet:" + isNet);
            }

            // A network success while the local path is still pending calls unlockByCipher, which
            // disconnects the Bluetooth link for the lock and ends the local attempt.
            if (isNet) {
                if (!localSucceeded && !localFailed) {
                    try {
                        sdk.unlockByCipher(bean);
                    } catch (TerminusCheckException e1) {
                        e1.printStackTrace();
                    }
                }
                if (!anySucceeded() && doorCallBack != null) {
                    doorCallBack.onSuccess();
                }
                // The flag is set after the check; setting it first would make anySucceeded true
                // and suppress this very success. Example: local succeeds first and is reported,
                // then a later network success finds anySucceeded true and stays silent.
                netSucceeded = true;
            } else {
                if (!anySucceeded() && doorCallBack != null) {
                    doorCallBack.onSuccess();
                }
                localSucceeded = true;
            }
        }

        @Override
        void onResult(boolean isNet, int errorCode, String errorMsg) {
            if (sdk.DEBUG_LOG()) {
                Log.d("TerminusSDK", "onFail:  isNet:" + isNet);
            }
            if (isNet) {
                netFailed = true;
            } else {
                localFailed = true;
            }
            // The error passed on comes from the last path to fail. Example: localFailed preset
            // because IsLimitOpen is 0, then a network failure with code 500 makes allFailed true
            // and 500 is reported.
            if (allFailed() && doorCallBack != null) {
                doorCallBack.onFail(errorCode, errorMsg);
            }
        }

    }

    /**
     * Starts the open paths once the scan finds a device, and turns a scan timeout into
     * ERROR_SCAN_TIMEOUT. All fields must be assigned before either method runs.
     */
    static class CheckedOpenCallBack implements AuthCheckCallBack {
        KeyBean bean;
        int openType;
        TerminusSDK sdk;
        OpenDoorCallBack doorCallBack;
        InnerOpenCallBack innerCallBack;

        @Override
        public void onDeviceFound(final ScanDevice sd) {

            try {
                // Bluetooth is tried only when IsLimitOpen is negative. Otherwise the local path
                // is marked failed up front, so a merging callback can report failure from the
                // network result alone.
                if (bean.IsLimitOpen < 0) {
                    sdk.openBluetooth(bean, innerCallBack);
                } else {
                    //是否仅支持设置的WiFi开门
                    innerCallBack.localFailed = true;
                }
                // The network path runs in both branches, unless openBluetooth has already thrown.
                sdk.openWithFetch(bean, openType, innerCallBack);
            } catch (TerminusCheckException e1) {
                e1.printStackTrace();
                // Check failures from either path are reported as code -1 with the exception's
                // message.
                doorCallBack.onFail(-1, e1.getMessage());
            }
        }

        @Override
        public void onScanTimeout() {
            doorCallBack.onFail(Response.ERROR_SCAN_TIMEOUT, null);
        }

    }

    /**
     * Connects with the key's cipher and the stored user phone. Both results reach the inner
     * callback with isNet false, and an error carries no message.
     */
    final void openBluetooth(@NonNull final KeyBean bean, @NonNull final InnerOpenCallBack innerCallBack) throws TerminusCheckException {
        sdkChecker();

        if (bean == null) {
            throw new TerminusCheckException("The keyBean is empty");
        }

        // 调用本地蓝牙认证
        mTslBluetoothManager.connect(bean.cipher, SdkPreferences.getUserPhone(mContext), new LockOpenCallBack() {
            @Override
            public void onSuccess(Response response) {
                if (innerCallBack != null) {
                    innerCallBack.onResult(false);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (innerCallBack != null) {
                    innerCallBack.onResult(false, errorCode, null);
                }
            }
        });
    }


    /**
     * Sends the remote open request. On success it unlocks by cipher and then reports isNet true;
     * on failure it passes the server's code and reason through.
     */
    final void openWithFetch(@NonNull final KeyBean bean, final int openType, final InnerOpenCallBack innerCallBack) throws TerminusCheckException {
        sdkChecker();

        if (bean == null) {
            throw new TerminusCheckException("The keyBean is empty");
        }

        // 调用网络接口，在网络接口中调用unlockByCipher
        KeyRemoteOpener.remoteOpen(mContext, bean, openType, new FetchDataCallBack<String>() {
            @Override
            public void onSuccess(String message) {
                try {
                    // A check failure here is only printed, so the success is still reported
                    // below.
                    unlockByCipher(bean);
                } catch (TerminusCheckException e) {
                    e.printStackTrace();
                }
                if (innerCallBack != null) {
                    innerCallBack.onResult(true);
                }
            }

            @Override
            public void onFailed(int what, String why) {
                if (innerCallBack != null) {
                    innerCallBack.onResult(true, what, why);
                }
            }
        });
    }
}
