/*
 * Builds the report record for one lock operation. The context constructor fills the lock, device,
 * user and location fields from the connector's request and response, local key storage and app
 * settings. setResult then stamps the outcome, duration and time. Gson maps the public fields to
 * the JSON keys given by @SerializedName, and skips the transient recordId and startOpenTime. The
 * record can also be parcelled, in a fixed field order that leaves out those same two fields.
 */
package com.dorsario.lock.library.domain;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.DeviceInfoUtil;
import com.dorsario.lock.library.LockCommand;
import com.dorsario.lock.library.LockConnector;
import com.dorsario.lock.library.command.SecretCommand;
import com.dorsario.lock.library.keydb.LockKeyDao;
import com.dorsario.lock.library.response.OpenLockBasicResponse;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.scan.BleScanManager;
import com.dorsario.lock.library.util.Utils;
import com.dorsario.lock.sdk.prefs.SdkPreferences;

import java.util.TimeZone;

/**
 * 开锁结果返回的数据
 */

public class KeyLogBean implements Parcelable {

    public static final int RESULT_CANCELED = -1;

    public static final int RESULT_CONNECT_SUCCESS = 2001;//连接成功
    public static final int RESULT_OPERATION_SUCCESS = 2002;//操作成功
    public static final int RESULT_OPEN_SUCCESS = 2003;//开锁成功

    public static final int RESULT_CONNECT_FAIL = 3001;//连接失败
    public static final int RESULT_COMMUNICATON_ID_FAIL = 3002;//建立通信ID失败
    public static final int RESULT_RECEIVE_ERROR = 3003;//接收数据错误
    public static final int RESULT_DATA_ERROR_MAC = 3004;//接收数据的mac地址不对
    public static final int RESULT_ERROR_NO_BLUE_TOOTH = 3005;//设备不支持蓝牙
    public static final int RESULT_ERROR_IS_NOT_BLE_DEVICE = 3006;//不是蓝牙4.0设备
    public static final int RESULT_ERROR_BLUETOOTH_DISABLED = 3007;//蓝牙未打开
    public static final int RESULT_SEND_DATA_ERROR = 3008;//发送数据错误
    public static final int RESULT_READ_DATA_ERROR = 3009;//读取数据错误

    public static final int RESULT_DATA_ERROR_FAILS = 4001;
    public static final int RESULT_DATA_ERROR_FAILA = 4002;
    public static final int RESULT_DATA_ERROR_FAILM = 4003;
    public static final int RESULT_DATA_ERROR_FAILD = 4004;
    public static final int RESULT_DATA_ERROR_FAILF = 4005;
    public static final int RESULT_KEY_ERROR_VALIDATE = 4006;
    public static final int RESULT_KEY_ERROR_OVERDUE = 4007; //钥匙过期
    public static final int RESULT_KEY_ERROR_COLLECT = 4008; //钥匙已收藏
    public static final int RESULT_ERROR_SET_MODEL = 4009; //钥匙设置场景模式失败

    public transient int recordId;
    @SerializedName("ChannelId")
    public String channelId;
    @SerializedName("LockCode")
    public String lockCode;
    @SerializedName("OperationType")
    public String optionType;
    @SerializedName("Result")
    public int result;
    @SerializedName("SpendTime")
    public long spendTime;
    @SerializedName("IsAdmin")
    public int isAdmin = 0;
    @SerializedName("TimeZone")
    public long timeZone = TimeZone.getDefault().getRawOffset() / (1000 * 60) * 60;
    @SerializedName("BlueToothChip")
    public String blueToothChip = "3.0";
    @SerializedName("Protocol")
    public String protocol = "bluetooth";
    @SerializedName("CreateTime")
    public long createTime;
    @SerializedName("BlueToothProtocol")
    public String bluetoothProtocol = "SPP";
    @SerializedName("LockType")
    public int lockType;
    @SerializedName("IsOneButton")
    public int isOneButton = 0;
    @SerializedName("IsRemote")
    public int isRemote = 0;
    @SerializedName("LockMAC")
    public String lockMac;
    @SerializedName("Longitude")
    public String longitude;
    @SerializedName("Latitude")
    public String latitude;
    @SerializedName("BlueToothIntensity")
    public int bluetoothintensity;
    @SerializedName("MobileNo")
    public String mobileNo;
    @SerializedName("UserId")
    public String userId;

    public static final String OPTION_PAIR = "10";
    public static final String OPTION_UPDATE_PAIR_PWD = "11";
    public static final String OPTION_OPEN_RECORD = "21";
    public static final String OPTION_OPEN_DOOR = "0";
    public static final String OPTION_GET_USER = "20";
    public static final String OPTION_RESET = "90";

    //记录开锁时间
    public transient long startOpenTime = 0;

    public KeyLogBean() {
    }

    /**
     * The connector's request must be non-null, and its MAC is used as given for the key lookup,
     * BLE check and signal lookup before its colons are stripped at the end.
     */
    public KeyLogBean(Context appContext, LockConnector connector) {
        LockCommand request = connector.getRequest();
        lockMac = request.getLockMacAddress();
        // A SecretCommand request counts as remote, and its response is cast to
        // OpenLockBasicResponse, which throws ClassCastException for any other response type.
        if (request instanceof SecretCommand) {
            isRemote = 1;
            OpenLockBasicResponse response = (OpenLockBasicResponse) connector.getResponse();
            lockCode = response.getChipId();
            try {
                // Lock type is the secret parsed as an integer; if parsing fails (a null secret
                // also throws NumberFormatException) it falls back to the response's category
                // code.
                lockType = Integer.parseInt(((SecretCommand) request).getSecret());
            } catch (NumberFormatException e) {
                lockType = response.getLockCategoryCode();
                e.printStackTrace();
            }
            isAdmin = 0;
            //是远程开锁
            String chipId = response.getChipId();
            // Replaces the lockCode set above: a non-empty chip ID wins, otherwise the response's
            // lock MAC is used.
            if (TextUtils.isEmpty(chipId)) {
                lockCode = response.getLockMacAddress();
            } else {
                lockCode = chipId;
            }
        } else {
            isRemote = 0;
            // The local key is looked up by the colon-formatted MAC; if none is stored, lockCode
            // stays null, lockType 0 and isAdmin 0, with only a debug warning.
            PairLockResponse key = LockKeyDao.getInstance(appContext).queryById(lockMac);
            if (key != null) {
                lockCode = key.getChipId();
                lockType = key.getLockCategoryCode();
                isAdmin = key.isManaged() ? 1 : 0;
            } else {
                if (AppConfig.DEBUG_LOG()) {
                    Log.w("LockLogReportAdapter", "query local key database fail mac is: "+ lockMac);
                }
            }
        }
        optionType = getOperationType(request);
        // Saves the request's creation time so that setResult can measure the elapsed time.
        startOpenTime = request.getCreatedTime();
        // A BLE lock reports chip 4.0 and protocol BLE; any other lock reports 3.0 and SPP.
        boolean isBle = Utils.isBleDevice(appContext, lockMac);//是否是蓝牙4.0设备
        blueToothChip = isBle ? "4.0" : "3.0";
        bluetoothProtocol = isBle ? "BLE" : "SPP";
        ApplicationInfo info = null;
        try {
            info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // Uses the manifest meta-data value under TERMINUS_PRODCUTKEY when present and non-empty;
        // a failed package lookup, missing meta-data or an empty value all yield the literal
        // default.
        String productKey = info != null && info.metaData != null ? info.metaData.getString("TERMINUS_PRODCUTKEY") : null;
        channelId = TextUtils.isEmpty(productKey) ? "tsl_official" : productKey;
        mobileNo = SdkPreferences.getUserPhone(appContext);
        userId = DeviceInfoUtil.getUserId(appContext);
        latitude = DeviceInfoUtil.getUserLatitude(appContext);
        longitude = DeviceInfoUtil.getUserLongitude(appContext);
        bluetoothintensity = BleScanManager.getInstance(appContext).getRssi(lockMac);
        // Colons are removed only here, because the key DAO, BLE check and scan manager above are
        // all queried with the original form; AA:BB:CC:DD:EE:FF is reported as AABBCCDDEEFF.
        lockMac = lockMac.replace(":", "");
    }

    /**
     * Reads in writeToParcel's order; startOpenTime is not parcelled, so it is 0 here, and a later
     * setResult would report spendTime as the full clock value.
     */
    protected KeyLogBean(Parcel in) {
        lockCode = in.readString();
        lockType = in.readInt();
        result = in.readInt();
        isAdmin = in.readInt();
        isRemote = in.readInt();
        spendTime = in.readLong();
        timeZone = in.readLong();
        bluetoothProtocol = in.readString();
        blueToothChip = in.readString();
        channelId = in.readString();
        protocol = in.readString();
        createTime = in.readLong();
        optionType = in.readString();
        isOneButton = in.readInt();
        longitude = in.readString();
        latitude = in.readString();
        lockMac = in.readString();
        mobileNo = in.readString();
        userId = in.readString();
        bluetoothintensity = in.readInt();
    }

    public KeyLogBean setIsOneButtonOpen(boolean isOneButtonOpen) {
        this.isOneButton = isOneButtonOpen ? 1 : 0;
        return this;
    }

    /**
     * Reads the clock in milliseconds, sets spendTime to the gap since startOpenTime, then cuts
     * createTime to whole seconds. With startOpenTime 10,000 and a clock of 13,500, spendTime is
     * 3,500 and createTime 13. Each call overwrites the time fields.
     */
    public KeyLogBean setResult(int result) {
        createTime = System.currentTimeMillis();
        spendTime = createTime - startOpenTime;
        createTime = createTime / 1000;
        this.result = getResultCode(result);
        return this;
    }

    /**
     * Maps the command type to the report's code, ignoring case: 08 or 09 gives 10, 05 gives 0, 01
     * or 22 gives 11, 03 gives 21, 17 gives 20 and 89 gives 90. Any other type, including null, is
     * returned unchanged.
     */
    private String getOperationType(LockCommand request) {
        String type = request.getType();
        if ("08".equalsIgnoreCase(type) || "09".equalsIgnoreCase(type)) {
            type = "10";
        } else if ("05".equalsIgnoreCase(type)) {//解锁
            type = "0";
        } else if ("01".equalsIgnoreCase(type) || "22".equalsIgnoreCase(type)) {//修改开锁密码
            type = "11";
        } else if ("03".equalsIgnoreCase(type)) {//获取开锁记录
            type = "21";
        } else if ("17".equalsIgnoreCase(type)) {//获取用户信息
            type = "20";
        } else if ("89".equalsIgnoreCase(type)) {//恢复出厂设置
            type = "90";
        }
        return type;
    }

    /**
     * Each listed case returns the code it matched, and the default returns its input, so the
     * stored result always equals the value passed to setResult.
     */
    private int getResultCode(int result) {
        switch (result) {
            case RESULT_DATA_ERROR_FAILD:
                return RESULT_DATA_ERROR_FAILD;
            case RESULT_DATA_ERROR_FAILF:
                return RESULT_DATA_ERROR_FAILF;
            case RESULT_DATA_ERROR_FAILM:
                return RESULT_DATA_ERROR_FAILM;
            case RESULT_DATA_ERROR_FAILA:
                return RESULT_DATA_ERROR_FAILA;
            case RESULT_DATA_ERROR_FAILS:
                return RESULT_DATA_ERROR_FAILS;
            case RESULT_READ_DATA_ERROR:
                return RESULT_READ_DATA_ERROR;
            case RESULT_ERROR_SET_MODEL:
                return RESULT_ERROR_SET_MODEL;

            default:
                return result;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lockCode);
        dest.writeInt(lockType);
        dest.writeInt(result);
        dest.writeInt(isAdmin);
        dest.writeInt(isRemote);
        dest.writeLong(spendTime);
        dest.writeLong(timeZone);
        dest.writeString(bluetoothProtocol);
        dest.writeString(blueToothChip);
        dest.writeString(channelId);
        dest.writeString(protocol);
        dest.writeLong(createTime);
        dest.writeString(optionType);
        dest.writeInt(isOneButton);
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeString(lockMac);
        dest.writeString(mobileNo);
        dest.writeString(userId);
        dest.writeInt(bluetoothintensity);
    }

    public static final Parcelable.Creator<KeyLogBean> CREATOR = new Creator<KeyLogBean>() {
        @Override
        public KeyLogBean createFromParcel(Parcel in) {
            return new KeyLogBean(in);
        }

        @Override
        public KeyLogBean[] newArray(int size) {
            return new KeyLogBean[size];
        }
    };
}
