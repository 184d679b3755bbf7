/*
 * A singleton entry point that must be initialised once with init before almost any other call,
 * because each guarded method runs sdkChecker first and throws TerminusCheckException otherwise.
 * It wraps other singletons for Bluetooth lock connections, scanning, authorization checks, log
 * reporting and the local key store, and stores the access token and user phone through
 * SdkPreferences. Door opening can run a local Bluetooth connect and a server remote-control
 * request side by side. An InnerOpenCallBack per attempt merges both outcomes so the caller gets a
 * single success or a single failure.
 */
package com.dorsario.lock.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.LockOpenCallBack;
import com.dorsario.lock.library.Response;
import com.dorsario.lock.library.domain.DBKeyLogBean;
import com.dorsario.lock.library.domain.TerminusCipherToKeyEntity;
import com.dorsario.lock.library.report.ReportManager;
import com.dorsario.lock.library.scan.BleScanManager;
import com.dorsario.lock.library.scan.ScanDevice;
import com.dorsario.lock.library.util.Utils;
import com.dorsario.lock.sdk.report.LogReportAdapter;
import com.dorsario.lock.sdk.check.AuthCheckManager;
import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.prefs.SdkPreferences;
import com.dorsario.lock.sdk.db.LockDatabase;
import com.dorsario.lock.sdk.key.AuthCheckCallBack;
import com.dorsario.lock.sdk.key.FetchDataCallBack;
import com.dorsario.lock.sdk.key.KeyAuthorizer;
import com.dorsario.lock.sdk.key.KeyManager;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.key.bean.TslOneTimeAuthorizeResponse;
import com.dorsario.lock.sdk.nfc.NfcCardManager;
import com.dorsario.lock.sdk.nfc.helper.impl.NfcOpenDataImpl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class TerminusOpenSDK {
  private static final String TAG = "TerminusOpenSDK";

  /**
   * Lazily created by getInstance; the Context passed on later calls is ignored once this is set.
   */
  private static TerminusOpenSDK sInstance;

  /**
   * Static, so it applies to the one process-wide instance and makes init run its body at most
   * once.
   */
  private static boolean INIT = false;

  /**
   * Holds its defaults until init runs, so DEBUG_LOG() reports true before init.
   */
  private static boolean DEBUG_LOG = true;
  private static boolean ONLINE_SERVER = false;
  private final Context mContext;
  private final NfcCardManager mNfcController;
  private AppConfig mTslBluetoothManager;
  private BleScanManager mBluetoothScanManager;
  private AuthCheckManager mSdkCheckManager;
  private ReportManager<DBKeyLogBean> mReportManager;
  private LockDatabase mKeysDB;
  private List<UserKeysChangedListener> mListeners = new ArrayList<>();

  private TerminusOpenSDK(Context context) {
    // Only this field takes the application context from TslConfig; the managers below receive the
    // caller's context directly.
    mContext = TslConfig.getInstance(context).getApplicationContext();
    mTslBluetoothManager = AppConfig.getInstance(context);
    mSdkCheckManager = AuthCheckManager.getInstance(mContext);
    mNfcController = NfcCardManager.getInstance();
    mBluetoothScanManager = BleScanManager.getInstance(context);
    mKeysDB = LockDatabase.getInstance(context);
    mReportManager = ReportManager.getInstance(context);
  }

  /**
   * Double-checked locking creates the instance once; the first caller's context is the one the
   * constructor uses.
   */
  public static TerminusOpenSDK getInstance(Context context) {
    if (sInstance == null) {
      synchronized (TerminusOpenSDK.class) {
        if (sInstance == null) {
          sInstance = new TerminusOpenSDK(context);
        }
      }
    }
    return sInstance;
  }

  /**
   * 初始化SDK
   * 
   * @param debugLog 是否打开debug日志
   * @param onlineServer 是否使用线上服务器
   */
  public void init(boolean debugLog, boolean onlineServer) {
    // A second call does nothing, so flags passed to later calls are ignored and the first call's
    // settings stay.
    if (!INIT) {
      // Runs before INIT is set, so if the manifest key is missing the RuntimeException leaves
      // INIT false and init can be retried.
      parseAppKey(mContext);
      INIT = true;
      DEBUG_LOG = debugLog;
      ONLINE_SERVER = onlineServer;
      mTslBluetoothManager.init(debugLog, onlineServer);
      // The NFC manager shares this instance's key database.
      mNfcController.init(mContext, debugLog, mKeysDB, new NfcOpenDataImpl());
      mReportManager.register(DBKeyLogBean.class, new LogReportAdapter(mContext));

      mSdkCheckManager.setPlatformAndCheck(true);

      TslConfig.getInstance(mContext).setEnabled(false);
      
      // With a token saved from an earlier login, keys are re-synced at startup with no callback.
      if(!TextUtils.isEmpty(SdkPreferences.getAccessToken(mContext))){ //如果已经登陆，则进行一次同步
        KeyManager.fetchUserAuths(mContext, null);
      }
    }
  }

  /** Stores the host app's TERMINUS_PRODCUTKEY; TerminusSDK.init stores it the same way. */
  static void parseAppKey(Context context) {
    String key = "";
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
              context.getPackageName(), PackageManager.GET_META_DATA);
      // If the manifest has no meta-data, metaData is null and the resulting NullPointerException
      // is caught below, leaving key empty so the check that follows throws.
      key = appInfo.metaData.getString("TERMINUS_PRODCUTKEY");
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (TextUtils.isEmpty(key)) {
      throw new RuntimeException("do not add TERMINUS_PRODCUTKEY in manifests");
    }
    SdkPreferences.setAppKey(context, key);
  }

  /**
   * 获取应用上下文
   *
   * @return
   */
  public Context getApplicationContext() {
    return mContext;
  }

  /**
   * The value is read from TslConfig, not from SdkPreferences where setAppKey writes it.
   */
  public String getAppKey() throws TerminusCheckException{
    sdkChecker();
    return TslConfig.getInstance(mContext).getAppKey();
  }

  /**
   * 设置appKey,初始化的时候会用manifest里面的TERMINUS_PRODCUTKEY进行设置
   * @param key 
   */
  public void setAppKey(String key) {
    // Needs no init; surrounding whitespace is trimmed, and a null key throws NullPointerException
    // from trim.
    SdkPreferences.setAppKey(mContext,key.trim());
  }

  public boolean DEBUG_LOG() {
    return DEBUG_LOG;
  }

  public boolean ONLINE_SERVER() {
    return ONLINE_SERVER;
  }

  /**
   * 是否已登录
   *
   * @return
   */
  public boolean isLoggedIn() throws TerminusCheckException {
    sdkChecker();
    // Logged in means any non-empty stored token; the token is not checked with the server here.
    return !TextUtils.isEmpty(SdkPreferences.getAccessToken(mContext));
  }

  /**
   * Guard shared by the public methods: it checks initialisation first, then the platform
   * authorization set up by setPlatformAndCheck in init.
   */
  private void sdkChecker() throws TerminusCheckException {
    if (!INIT)
      throw new TerminusCheckException("please INIT first");
    if (!mSdkCheckManager.checkSdkAuthorized())
      throw new TerminusCheckException();
  }

  /**
   * 
   * 登录 登录后会自动进行钥匙同步
   *
   * @param accessToken accessToken
   * @throws TerminusCheckException
   */
  public void login(String accessToken) throws TerminusCheckException {
    // The token is stored as given, then a key sync starts without a callback.
    sdkChecker();
    SdkPreferences.setAccessToken(mContext, accessToken);
    KeyManager.fetchUserAuths(mContext,null);
  }

  /**
   * 登出
   * 
   * 清除accessToken、用户手机号码和本地钥匙
   *
   * @throws TerminusCheckException
   */
  public void logout() throws TerminusCheckException {
    // Clears the stored token and phone and deletes every locally stored key, so isLoggedIn
    // returns false afterwards.
    sdkChecker();
    SdkPreferences.setAccessToken(mContext, "");
    SdkPreferences.setUserPhone(mContext, "");
    mKeysDB.clear();
  }

  /**
   * 获取SDK版本
   * 
   * @return sdk版本号
   */
  public String getSdkVersion() {
    return TslConfig.getInstance(mContext).getSdkVersion();
  }


  /**
   * 获取访问token
   */
  public String getAccessToken() throws TerminusCheckException{
    sdkChecker();
    return TslConfig.getInstance(mContext).getAccessToken();
  }
  /**
   * 查询是否正在扫描
   *
   * @return 正在扫描中返回true, 否则返回false
   * @throws TerminusCheckException
   */
  public boolean isScanning() throws TerminusCheckException {
    sdkChecker();
    return mBluetoothScanManager.isScanning();
  }

  /**
   * 开始扫描
   *
   * @throws TerminusCheckException
   */
  public void startScan() throws TerminusCheckException {
    sdkChecker();
    mBluetoothScanManager.startScan();
  }

  /**
   * 停止扫描
   *
   * @throws TerminusCheckException
   */
  public void stopScan() throws TerminusCheckException {
    sdkChecker();
    mBluetoothScanManager.stopScan();
  }


  /**
   * 获取扫描到的锁的列表
   *
   * @throws TerminusCheckException
   */
  public List<ScanDevice> getScanDevices() throws TerminusCheckException {
    sdkChecker();
    return mBluetoothScanManager.getScanDevices();
  }

  /**
   * 手动移除超时的锁
   *
   * @throws TerminusCheckException
   */
  public void removeTimeOutDevice(String lockAddress) throws TerminusCheckException {
    // The address is validated before sdkChecker, so an empty address throws even before init.
    if (TextUtils.isEmpty(lockAddress))
      throw new TerminusCheckException("address is empty");
    sdkChecker();
    mBluetoothScanManager.removeTimeOutDevice(lockAddress);
  }


  /**
   * 同步用户权限钥匙信息
   * 
   * @throws TerminusCheckException
   */
  public void fetchKeys(FetchDataCallBack<ArrayList<TerminusOpenAuthBean>> cb) throws TerminusCheckException {
    sdkChecker();
    // A key sync needs a stored access token; without one this throws before any request.
    if (!isLoggedIn())
      throw new TerminusCheckException("please login first");
    KeyManager.fetchUserAuths(mContext,cb);
  }


  /**
   * 自动判断授权方式并开门
   *
   * @param authBean 开门需要的权限
   */
  public void openDoor(@NonNull final TerminusOpenAuthBean authBean, final OpenDoorCallBack callBack) throws TerminusCheckException{
    sdkChecker();
    // The cipher is what openLocalLock passes to the Bluetooth connect, so an empty one is
    // rejected here.
    if(authBean == null || TextUtils.isEmpty(authBean.mDeviceInfo.Cipher))
      throw new TerminusCheckException("The authBean's cipher is empty");

    // This path opens only over Bluetooth, so isRemote is ignored and each outcome maps straight
    // to the caller's callback.
    final InnerOpenCallBack innerCallBack = new InnerOpenCallBack() {
      @Override
      void handleSuccess(boolean isRemote) {
        if(callBack != null) {
          callBack.onSuccess();
        }
      }

      @Override
      void handleFailure(boolean isRemote, int errCode, String errMsg) {
        if(callBack != null) {
          callBack.onFail(errCode,errMsg);
        }
      }
    };
    // dispatchAuthType calls exactly one of the three branches below, chosen by the authorization
    // type of authBean.
    TslOpenHelper.dispatchAuthType(authBean,new TslOpenHelper.OpenHelperCall() {
      @Override
      public void onNumberOnly() {
        // This overload opens over Bluetooth only, so a number-only authorization cannot be used
        // and fails immediately with TSL_ERROR_KEY_NOT_SUPPORT_BLUETOOTH.
        if(callBack != null) {
          callBack.onFail(TslConstants.TSL_ERROR_KEY_NOT_SUPPORT_BLUETOOTH,null);
        }
      }

      @Override
      public void onTimeOnly() {
        long currentTimeSecond = System.currentTimeMillis() / 1000;
        // A result of 0 means the current time passes the authorization's time check; any other
        // value is handed to the caller as the error code. Integer division truncates, e.g. 12,999
        // ms becomes 12 s.
        int errCode = TslOpenHelper.checkAuthTime(authBean,currentTimeSecond);
        if(errCode == 0) {
          try {
            openLocalLock(authBean, innerCallBack);
          } catch (TerminusCheckException e) {
            e.printStackTrace();
          }
        } else {
          if(callBack != null) {
            callBack.onFail(errCode,null);
          }
        }
      }

      @Override
      public void onBothOrNone() {
        try {
          openLocalLock(authBean, innerCallBack);
        } catch (TerminusCheckException e) {
          e.printStackTrace();
        }
      }
    });

  }

  /**
   * 自动判断授权方式并开门
   *
   * @param authBean 开门需要的权限
   * @param autoCheckDevice 是否在开门是自动扫描一下设备
   * @param scanDelayMills 自动扫描设备超时时间
   */
  public void openDoor(@NonNull final TerminusOpenAuthBean authBean,
                       final boolean autoCheckDevice,
                       final long scanDelayMills,
                       final OpenDoorCallBack callBack) throws TerminusCheckException {
    sdkChecker();
    if(authBean == null)
      throw new TerminusCheckException("The authBean is empty");
    if(TextUtils.isEmpty(authBean.mDeviceInfo.Cipher))
      throw new TerminusCheckException("The authBean's cipher is empty");

    // One nonce per call, shared with the delayed path below so the remote request uses the same
    // value; nextInt may return any int, negative included.
    final int nonce = (new SecureRandom()).nextInt();

    if(!autoCheckDevice) {
      openDoorByCombination(authBean, nonce, callBack);
    } else {
      // The lock address to scan for comes from the parsed cipher; an unparseable cipher or one
      // without an address throws synchronously and no scan starts.
      final TerminusCipherToKeyEntity cipherBean = Utils.parseCipher(authBean.mDeviceInfo.Cipher);
      if(cipherBean == null || TextUtils.isEmpty(cipherBean.getLockAddress())) {
        throw new TerminusCheckException("The authBean's data error");
      }
      final String lockAddr = cipherBean.getLockAddress();
      // With autoCheckDevice, opening starts only after KeyAuthorizer reports the lock found
      // within scanDelayMills. If the lock is not found, the caller gets ERROR_SCAN_TIMEOUT and no
      // open is attempted.
      KeyAuthorizer.getInstance(mContext).startScan(scanDelayMills, lockAddr, new AuthCheckCallBack() {
        @Override
        public void onDeviceFound(ScanDevice device) {
          openDoorByCombination(authBean, nonce, callBack);
        }

        @Override
        public void onScanTimeout() {
          if(callBack != null) callBack.onFail(Response.ERROR_SCAN_TIMEOUT,null);
        }
      });

    }

  }


  /**
   * 将远程和本地的开门流程进行组合
   * @param authBean
   * @param nonce
   * @param callBack
   */
  private void openDoorByCombination(@NonNull final TerminusOpenAuthBean authBean,
                                     final int nonce,
                                     final OpenDoorCallBack callBack) {

    // Shared by the local and remote attempts of one open. The caller gets onSuccess from
    // whichever succeeds first and onFail only after both have failed.
    final InnerOpenCallBack innerCallBack = new InnerOpenCallBack() {
      @Override
      void handleSuccess(boolean isRemote) {
        if(DEBUG_LOG()) Log.d(TAG, "onSuccess: isNet:" + isRemote);

        if(isRemote) {
          // A remote success while the Bluetooth attempt is still pending disconnects that
          // attempt, since the door is already open.
          if(!localSucceeded && !localFailed) { //远程开门成功，如果本地没有失败，也没有成功，则尝试停止本地开门
            try {
              cancelOpenDoor(authBean);
            } catch (TerminusCheckException e) {
              e.printStackTrace();
            }
          }
          // The flag is set after this check, so a later success from the other channel finds
          // anySucceeded true and does not notify the caller again.
          if(!anySucceeded()) {//如果本地没有开门成功，则远程开门成功后，可调用接口
            if(callBack != null) callBack.onSuccess();
          }
          netSucceeded = true;
        } else {
          if(!anySucceeded()) {//如果远程没有开门成功，则本地开门成功后，可调用接口
            if(callBack != null) callBack.onSuccess();
          }
          localSucceeded = true;
        }
      }

      @Override
      void handleFailure(boolean isRemote, int errCode, String errMsg) {
          if(DEBUG_LOG()) Log.d(TAG, "onFail:  isNet:" + isRemote);
        // The first failure is only recorded; the caller still waits for the other channel.
        if(isRemote) { //本地和远程其中一个失败后，不先返回，等另一个的结果
          netFailed = true;
        } else {
          localFailed = true;
        }
        // When both have failed, the caller receives the error code and message of whichever
        // failure arrived last.
        if(allFailed()) {
          if(callBack != null) callBack.onFail(errCode,errMsg);
        }
      }
    };

    TslOpenHelper.dispatchAuthType(authBean,new TslOpenHelper.OpenHelperCall() {
      @Override
      public void onNumberOnly() {
        try {
          // Marking local as failed in advance lets a remote failure alone satisfy allFailed and
          // reach the caller.
          innerCallBack.localFailed = true; //本地不开门，直接算失败
          openRemoteDoor(authBean, TslConstants.RemoteControlCmd.CMD_OPEN_REMOTE,null,nonce,innerCallBack);
        } catch (TerminusCheckException e) {
          e.printStackTrace();
          if(callBack != null) callBack.onFail(-1, e.getMessage());
        }
      }

      @Override
      public void onTimeOnly() {
        long currentTimeSecond = System.currentTimeMillis() / 1000;
        // A nonzero result fails at once without starting either channel.
        int errCode = TslOpenHelper.checkAuthTime(authBean,currentTimeSecond);
        if(errCode == 0) {
          try {
            // Local is started before remote, and both report into the same innerCallBack. If
            // either start throws, the caller gets -1 with the exception message.
            openLocalLock(authBean, innerCallBack);
            openRemoteDoor(authBean,TslConstants.RemoteControlCmd.CMD_OPEN_REMOTE,null,nonce,innerCallBack);
          } catch (TerminusCheckException e) {
            e.printStackTrace();
            if(callBack != null) callBack.onFail(-1, e.getMessage());
          }
        } else {
          if(callBack != null) {
            callBack.onFail(errCode,null);
          }
        }
      }

      @Override
      public void onBothOrNone() {
        try {
          openLocalLock(authBean, innerCallBack);
          openRemoteDoor(authBean,TslConstants.RemoteControlCmd.CMD_OPEN_REMOTE,null,nonce,innerCallBack);
        } catch (TerminusCheckException e) {
          e.printStackTrace();
          if(callBack != null) callBack.onFail(-1, e.getMessage());
        }
      }
    });
  }

  /**
   * 远程控制接口，支持不同的控制命令
   *
   * @param authBean
   *          开门需要的授权信息
   * @param cmd
   *          需要执行的命令
   * @param extra
   *          额外的一些信息
   */
  public void openDoor(@NonNull final TerminusOpenAuthBean authBean,
                       TslConstants.RemoteControlCmd cmd, final String extra,
                       final OpenDoorCallBack callBack)
          throws TerminusCheckException {
    // Remote-only control: each call gets a fresh nonce, and sdkChecker plus the null check run
    // inside openRemoteDoor.
    int nonce = (new SecureRandom()).nextInt();
    openRemoteDoor(authBean,cmd,extra,nonce,new InnerOpenCallBack() {
      @Override
      void handleSuccess(boolean isRemote) {
        if(callBack != null) callBack.onSuccess();
      }

      @Override
      void handleFailure(boolean isRemote, int errCode, String errMsg) {
        if(callBack != null) callBack.onFail(errCode,errMsg);
      }
    });
  }

  private void openLocalLock(@NonNull final TerminusOpenAuthBean bean,
                             @NonNull final InnerOpenCallBack innerCallBack) throws TerminusCheckException {
    sdkChecker();
    if(bean == null) {
      throw new TerminusCheckException("The authBean is empty");
    }

      // Connects with the cipher and the phone saved by settingUserPhone; the Response is not
      // passed on, and errors carry no message.
      mTslBluetoothManager.connect(bean.mDeviceInfo.Cipher, SdkPreferences.getUserPhone(mContext),
              new LockOpenCallBack() {

                @Override
                public void onSuccess(Response response) {
                  if (innerCallBack != null)
                    innerCallBack.handleSuccess(false);
                }

                @Override
                public void onError(final int errCode) {
                  if (innerCallBack != null)
                    innerCallBack.handleFailure(false, errCode, null);
                }
              });
  }


  private void openRemoteDoor(@NonNull final TerminusOpenAuthBean authBean,
                              TslConstants.RemoteControlCmd cmd,
                              String extra,
                              int nonce,
                              final InnerOpenCallBack innerCallBack) throws TerminusCheckException {
    sdkChecker();
    if(authBean == null) {
      throw new TerminusCheckException("The authBean is empty");
    }

    // The nonce is forwarded unchanged to KeyManager.remoteControl along with the command and
    // extra.
    KeyManager.remoteControl(mContext,authBean ,cmd,extra,nonce ,new FetchDataCallBack<Integer>() {
      @Override
      public void onSuccess(Integer result) {
        // The value is passed on but never read.
        onOpened(result);
      }

      // Reports a remote success first, then disconnects any Bluetooth connection to the same
      // lock.
      public void onOpened(Integer resultCode) {
        if(innerCallBack != null) {
          innerCallBack.handleSuccess(true);
        }
        try {
          cancelOpenDoor(authBean);
        } catch (TerminusCheckException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailed(int errCode, String errMsg) {
        if(innerCallBack != null) {
          innerCallBack.handleFailure(true,errCode,errMsg);
        }
      }
    });
  }


  /**
   * 执行远程权限分享并返回结果
   *
   * @throws TerminusCheckException
   */
  public void shareOneOffWithKey(@NonNull final TerminusOpenAuthBean bean, @NonNull final FetchDataCallBack<TslOneTimeAuthorizeResponse> cb)
          throws TerminusCheckException {
    sdkChecker();
    // A null bean throws before any request; otherwise KeyManager fetches the one-time password
    // and reports through cb.
    if(bean == null)
      throw new TerminusCheckException("The cipher is empty");

    KeyManager.fetchOneTimePassword(mContext, bean ,cb);
  }

  /**
   * 分享一个有时间段的权限给到指定用户
   *
   * @throws TerminusCheckException
   */
  public void shareTimeQuantumWithKey(@NonNull final TerminusOpenAuthBean bean, @NonNull String phone, long startTime,
          long endTime, @NonNull FetchDataCallBack<String> cb) throws TerminusCheckException {
    sdkChecker();
    if(bean == null)
      throw new TerminusCheckException("The authBean is empty");
    if(TextUtils.isEmpty(phone)){
      throw new TerminusCheckException("The phone is empty");
    }
    // The range must be non-empty: start 100 with end 100 is rejected, end 101 passes. The units
    // are whatever KeyManager.secondAuth expects.
    if(endTime <= startTime)
      throw new TerminusCheckException("The end time must be greater than the start time.");
    KeyManager.secondAuth(mContext,bean,phone,startTime,endTime,cb);
  }

  /**
   * 分享一个永久的权限给到指定用户
   *
   * @throws TerminusCheckException
   */
  public void sharePerpetualWithKey(@NonNull TerminusOpenAuthBean bean,@NonNull String phone,
          @NonNull FetchDataCallBack<String> cb) throws TerminusCheckException {
    sdkChecker();
    if(bean == null)
      throw new TerminusCheckException("The authBean is empty");
    if(TextUtils.isEmpty(phone)){
      throw new TerminusCheckException("The phone is empty");
    }
    // Like the time-limited share but with no start or end time.
    KeyManager.secondAuthOpenEnded(mContext,bean,phone,cb);
  }


  /**
   * 本地锁是否正在尝试开启
   *
   * @param authBean
   * @return if the lock is opening
   * @throws TerminusCheckException
   */
  public boolean isOpening(@NonNull final TerminusOpenAuthBean authBean) throws TerminusCheckException {
    sdkChecker();
    boolean isLockPending = false;

    if(TextUtils.isEmpty(authBean.mDeviceInfo.Cipher))
      throw new TerminusCheckException("The authBean is empty");
    // Opening is judged from whether a Bluetooth connection to the cipher's lock address is
    // active; an unparseable cipher gives false.
    final TerminusCipherToKeyEntity cipherBean = Utils.parseCipher(authBean.mDeviceInfo.Cipher);
    if(cipherBean != null) {
      String lockAddr = cipherBean.getLockAddress();
      isLockPending = mTslBluetoothManager.isConnected(lockAddr);
    }

    return isLockPending;
  }

  /**
   * 取消正在进行的本地开门
   *
   * @param authBean
   * @throws TerminusCheckException
   */
  public void cancelOpenDoor(@NonNull final TerminusOpenAuthBean authBean) throws TerminusCheckException {
    sdkChecker();
    if(TextUtils.isEmpty(authBean.mDeviceInfo.Cipher))
      throw new TerminusCheckException("The authBean is empty");
    // If the cipher cannot be parsed, no lock address is known and nothing is disconnected.
    final TerminusCipherToKeyEntity cipherBean = Utils.parseCipher(authBean.mDeviceInfo.Cipher);
    if(cipherBean != null) {
      String lockAddr = cipherBean.getLockAddress();
      mTslBluetoothManager.disconnect(lockAddr);
    }
  }


  /**
   * 获取本地所有的钥匙权限列表
   *
   * @throws TerminusCheckException
   */
  public List<TerminusOpenAuthBean> getAllKeys() throws TerminusCheckException {
    // The check failure is logged and rethrown unchanged.
    try {
      sdkChecker();
    } catch (TerminusCheckException e) {
      e.printStackTrace();
      throw e;
    }
    return mKeysDB.queryOpenAuths();
  }

  /**
   * 删除一个钥匙权限
   *
   * @throws TerminusCheckException
   */
  public void deleteKey(TerminusOpenAuthBean authBean) throws TerminusCheckException {
    // The null check runs before sdkChecker, so a null bean throws even before init.
    if (authBean == null)
      throw new TerminusCheckException("keyId is empty");
    sdkChecker();
    mKeysDB.deleteOpenAuth(authBean);
  }

  /**
   * 设置用户手机号码
   *
   * @throws TerminusCheckException
   */
  public void settingUserPhone(String phone) throws TerminusCheckException {
    sdkChecker();
    if (TextUtils.isEmpty(phone))
      throw new TerminusCheckException("The phone is empty");

    // The stored phone is sent with each Bluetooth connect in openLocalLock and is cleared by
    // logout.
    SdkPreferences.setUserPhone(mContext, phone);
  }

  /**
   * Returns the backing list itself, so changes made by the caller alter the registered listeners.
   */
  public List<UserKeysChangedListener> getKeysChangedListeners() {
    return mListeners;
  }

  public void addKeysChangedListener(UserKeysChangedListener listener) {
    // contains() keeps each listener registered at most once; null is ignored.
    if (listener != null && !mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  public void removeKeysChangedListener(UserKeysChangedListener listener) {
    if (listener != null && mListeners.contains(listener)) {
      mListeners.remove(listener);
    }
  }



  /**
   * Non-static inner class, with one instance per open attempt, so the four flags track that
   * attempt only. Subclasses decide when the caller is notified, using allFailed and anySucceeded.
   */
  abstract class InnerOpenCallBack {
    public boolean localFailed = false;
    public boolean netFailed = false;

    public boolean localSucceeded = false;
    public boolean netSucceeded = false;

    /**
     * True only once both channels have reported failure; with local preset failed, a remote
     * failure alone is enough.
     */
    public boolean allFailed() {
      return localFailed && netFailed;
    }

    /**
     * True as soon as either channel has reported success.
     */
    public boolean anySucceeded() {
      return localSucceeded || netSucceeded;
    }
    abstract void handleSuccess(boolean isRemote);
    abstract void handleFailure(boolean isRemote,int errCode,String errMsg);
  }
}
