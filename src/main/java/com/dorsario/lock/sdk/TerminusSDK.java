package com.dorsario.lock.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dorsario.lock.library.Response;
import com.dorsario.lock.library.LockOpenCallBack;
import com.dorsario.lock.library.domain.TerminusCipherToKeyEntity;
import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.util.Utils;
import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.check.AuthCheckManager;
import com.dorsario.lock.sdk.prefs.SdkPreferences;
import com.dorsario.lock.sdk.key.FetchDataCallBack;
import com.dorsario.lock.sdk.key.KeyRemoteOpener;
import com.dorsario.lock.sdk.key.bean.KeyBean;

/**
 * Entry point for opening locks; every open path first passes sdkChecker, so nothing runs before
 * INIT is set and the authorization check passes.
 */
public class TerminusSDK {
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
        mContext = context.getApplicationContext();
        mSdkCheckManager = AuthCheckManager.getInstance(mContext);
        mTslBluetoothManager = AppConfig.getInstance(context);
    }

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
     * Order matters: INIT is checked first so an uninitialized SDK reports "please INIT first"
     * rather than touching mSdkCheckManager.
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
     * Requires a non-null bean with a non-empty cipher; a cipher that parses to null is ignored
     * without error and no lock address is updated.
     */
    public void unlockByCipher(KeyBean bean) throws TerminusCheckException {
        sdkChecker();

        if (TextUtils.isEmpty(bean.cipher)) {
            throw new TerminusCheckException("cipher is empty");
        }

        TerminusCipherToKeyEntity entity = Utils.parseCipher(bean.cipher);
        String address = null;
        if (entity != null) {
            address = entity.getLockAddress();
            mTslBluetoothManager.disconnect(address);
        }
    }

    /**
     * Tracks the outcome of the local Bluetooth path and the network path separately so subclasses
     * can decide when to report a single result.
     */
    abstract class InnerOpenCallBack {

        public boolean netSucceeded;
        public boolean netFailed;
        public boolean localSucceeded;
        public boolean localFailed;

        abstract void onResult(boolean isNet);

        abstract void onResult(boolean isNet, int errorCode, String errorMsg);

        /**
         * True only once both paths have reported failure; one failure alone is not final.
         */
        public boolean allFailed() {
            return localFailed && netFailed;
        }

        /**
         * True as soon as either path has succeeded.
         */
        public boolean anySucceeded() {
            return localSucceeded || netSucceeded;
        }

    }

    /**
     * Starts the local Bluetooth open; the callback's onResult is called with isNet false for both
     * success and error.
     */
    final void openBluetooth(@NonNull final KeyBean bean, @NonNull final InnerOpenCallBack innerCallBack) throws TerminusCheckException {
        sdkChecker();

        // This check runs after sdkChecker, so a null bean is reported only on an initialized,
        // authorized SDK.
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
     * Starts the remote open; on success unlockByCipher runs before the callback is told, and its
     * failure is logged without changing the result.
     */
    final void openWithFetch(@NonNull final KeyBean bean, final int openType, final InnerOpenCallBack innerCallBack) throws TerminusCheckException {
        sdkChecker();

        if (bean == null) {
            throw new TerminusCheckException("The keyBean is empty");
        }

        // 调用网络接口，在网络接口中调用unlockByCipher
        KeyRemoteOpener.remoteOpen(mContext, bean, openType, new FetchDataCallBack() {
            @Override
            public void onSuccess(Object o) {
                try {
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
