/*
 * Base class for a lock's reply. `parse` turns the raw reply text into an error code, where 0
 * means success, and `isEnd` tells a reader when enough text has arrived to parse. Both first look
 * for a fixed set of failure tokens shared by every command. Only when none of those tokens is
 * present do they hand the text to the subclass hooks `doIsEnd` and `doParse`.
 * `getErrorDescription` maps any code, including ones set outside parsing, to a localized message;
 * callers test `isEnd` on the gathered text, call `parse` once, then read `isSuccess` or
 * `getErrCode`.
 */
package com.dorsario.lock.library;

import android.content.Context;
import android.util.Log;

public abstract class Response {

    public static final int ERROR_REMOTE_PASSWORD_FORMAT = 7002;
    public static final int ERROR_BLUETOOTH_IS_NOT_ENABLED = 8001;

    /**
     * Codes from 110000 up are never set by the token checks in `parse`; `getErrorDescription`
     * gives each its own message.
     */
    public static final int ERROR_CONN_TIMEOUT = 110001;//连接门锁超时
    public static final int ERROR_WAIT_TIMEOUT = 110002;//等待门锁回应超时(蓝牙已经连接)
    public static final int ERROR_SCAN_TIMEOUT = 110003;//门锁扫描超时
    public static final int ERROR_RETRYING = 110000;//正在重试

    public static final int ERROR_OPENED = 100001;//门锁已开锁
    public static final int ERROR_OPENING = 100002;//门锁正在开锁/门锁正在关锁
    public static final int ERROR_UNSUPPORT_OPERATOR = 100003;//不支持的操作
    public static final int ERROR_DATA_FORMAT = 100004;//设备返回数据格式异常

    public static final int ERROR_NOT_SUPPORT_BLE = 3006;//门锁不支持蓝牙通信

    public static final int ERROR_LOSE_PACKAGE = 3008;//接收数据丢包
    public static final int ERROR_PARSE_DATA = 3009;//接收数据解析失败

    public static final int ERROR_DEVICE_ADDRESS_ILLEGAL = 7001;//Bluetooth地址非法
    public static final int ERROR_KEY_NOT_IN_DABABASE = 7003;//该钥匙不在Key库中，无法控制

    public static final int ERROR_PASSWORD = 4001;//密码错误

    public static final int ERROR_OPEN_LOCK_KEY_DELETED = 4002;//内侧收到开门命令，门锁已清除本钥匙
    public static final int ERROR_OPEN_LOCK_BEHIND_CLOSE = 4003;//内侧收到开门命令，门内有人无法开锁
    public static final int ERROR_OPEN_LOCK_KEY_DISABLE = 4004;//门锁收到开锁命令，钥匙已被禁用
    public static final int ERROR_PAIR_COUNT_FULL = 4005;//门锁收到配对命令，匹配数量已满
    public static final int ERROR_PAIR_PRESS_SETTING_KEY = 4009;//设置/读取配置时，门锁检测到设置按钮没有按下
    public static final int ERROR_PAIR_PASSWORD_FORMAT = 6001;//门锁设备接收到的添加钥匙命令中，密码格式不正确
    public static final int ERROR_NO_PERMISSION = 4010;//没有权限

    /**
     * Starts at -10000, so `isSuccess` stays false until `parse` has run and produced 0.
     */
    private int mErrCode = -10000;
    private String mLockMacAddress;
    /**
     * Stored only when no failure token matched and `doParse` was used; otherwise it stays null or
     * keeps the earlier text.
     */
    private String ret;

    public Response(String lockMacAddress) {
        mLockMacAddress = lockMacAddress;
    }

    protected abstract int doParse(String value);

    protected abstract boolean doIsEnd(String value);

    /**
     * The order of the checks decides the result when several tokens appear: LOSE wins over every
     * fail token, and fails or FAILELSE win over the rest. For example "xxfaildxx" gives 4004
     * (`ERROR_OPEN_LOCK_KEY_DISABLE`) without calling `doParse`, while text with no token goes to
     * `doParse`. A null `ret` throws `NullPointerException` at the first `contains`.
     */
    public void parse(String ret) {
        if (ret.contains("LOSE")) {
            mErrCode = ERROR_LOSE_PACKAGE;
        } else if (ret.contains("fails") || ret.contains("FAILELSE")) {
            mErrCode = ERROR_PASSWORD;
        } else if (ret.contains("faila")) {
            mErrCode = ERROR_OPEN_LOCK_KEY_DELETED;
        } else if (ret.contains("failm")) {
            mErrCode = ERROR_OPEN_LOCK_BEHIND_CLOSE;
        } else if (ret.contains("faild")) {
            mErrCode = ERROR_OPEN_LOCK_KEY_DISABLE;
        } else if (ret.contains("failf")) {
            mErrCode = ERROR_PAIR_COUNT_FULL;
        } else if (ret.contains("failk")) {
            mErrCode = ERROR_PAIR_PRESS_SETTING_KEY;
        } else if (ret.contains("failb")) {
            mErrCode = ERROR_PAIR_PASSWORD_FORMAT;
        } else if (ret.contains("failx")) {
            mErrCode = ERROR_NO_PERMISSION;
        } else {
            // Kept only on this branch, so `getRet` holds the last text the subclass actually
            // parsed.
            this.ret = ret;
            mErrCode = doParse(ret);
        }
        if (AppConfig.DEBUG_LOG()) {
            Log.i("BluetoothGatt", getClass().getSimpleName() + " ret: " + toString());
        }
    }

    /**
     * Recognises the same token set as `parse`, so any reply that `parse` would turn into a shared
     * error also counts as complete; the different order does not matter because any match ends
     * the check.
     */
    protected boolean isEnd(String ret) {
        boolean result = ret.contains("LOSE") || ret.contains("fails") || ret.contains("FAILELSE") || ret.contains("faila")
                || ret.contains("failm") || ret.contains("faild") || ret.contains("failk")
                || ret.contains("failb") || ret.contains("failx") || ret.contains("failf");
        // Subclass completion rules are consulted only when no shared failure token is present.
        if (!result) {
            result = doIsEnd(ret);
        }
        return result;
    }

    public boolean isSuccess() {
        return mErrCode == 0;
    }

    public int getErrCode() {
        return mErrCode;
    }

    public String getLockMacAddress() {
        return mLockMacAddress;
    }

    public String getRet() {
        return ret;
    }

    public void setLockMacAddress(String lockMacAddress) {
        this.mLockMacAddress = lockMacAddress;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mErrCode=" + mErrCode +
                '}';
    }

    /**
     * Any code without a case keeps the `unknown_error` text. This includes 0,
     * `ERROR_LOSE_PACKAGE`, `ERROR_PARSE_DATA`, `ERROR_DEVICE_ADDRESS_ILLEGAL`,
     * `ERROR_KEY_NOT_IN_DABABASE` and `ERROR_REMOTE_PASSWORD_FORMAT`; 4011 and 7004 have cases but
     * no named constant.
     */
    public static String getErrorDescription(Context context, int errCode) {
        String str = context.getString(R.string.unknown_error);
        switch (errCode) {
            case Response.ERROR_RETRYING:
                str = context.getString(R.string.retrying);
                break;
            case Response.ERROR_CONN_TIMEOUT:
                str = context.getString(R.string.connection_timed_out);
                break;
            case Response.ERROR_WAIT_TIMEOUT:
                str = context.getString(R.string.connection_timed_out_);
                break;
            case Response.ERROR_SCAN_TIMEOUT:
                str = context.getString(R.string.scan_timed_out);
                break;
            case Response.ERROR_PASSWORD:
                str = context.getString(R.string.key_error_password_error);
                break;
            case Response.ERROR_OPEN_LOCK_KEY_DELETED:
                str = context.getString(R.string.the_door_lock_has_been_cleared);
                break;
            case Response.ERROR_NO_PERMISSION:
                str = context.getString(R.string.error_no_permission);
                break;
            case 4011:
                str = context.getString(R.string.error_time_out);
                break;
            case Response.ERROR_OPEN_LOCK_KEY_DISABLE:
                str = context.getString(R.string.the_key_is_disabled);
                break;
            case Response.ERROR_OPEN_LOCK_BEHIND_CLOSE:
                str = context.getString(R.string.the_interior_has_been_locked);
                break;
            case Response.ERROR_PAIR_COUNT_FULL:
                str = context.getString(R.string.key_matching_is_full);
                break;
            case Response.ERROR_PAIR_PRESS_SETTING_KEY:
                str = context.getString(R.string.please_press_set_key);
                break;
            // Although `ERROR_OPENED` is non-zero, which `isSuccess` treats as failure, its
            // message reports the door as opened.
            case Response.ERROR_OPENED:
                str = context.getString(R.string.successfully_opened_the_door);
                break;
            case Response.ERROR_OPENING:
                str = context.getString(R.string.try_again_late);
                break;
            case Response.ERROR_BLUETOOTH_IS_NOT_ENABLED:
                str = context.getString(R.string.bluetooth_is_not_available);
                break;
            case Response.ERROR_PAIR_PASSWORD_FORMAT:
                str = context.getString(R.string.password_format_error);
                break;
            case Response.ERROR_NOT_SUPPORT_BLE:
                str = context.getString(R.string.device_error_not_ble);
                break;
            case Response.ERROR_UNSUPPORT_OPERATOR:
                str = context.getString(R.string.unsupported_operation);
                break;
            case Response.ERROR_DATA_FORMAT:
                str = context.getString(R.string.device_returns_data_format_error);
                break;
            case 7004:
                str = context.getString(R.string.error_finger_print_count_overflow);
                break;
            default:
                // Unknown codes are only logged, and only with debug logging on; the returned text
                // stays `unknown_error`.
                if (AppConfig.DEBUG_LOG()) {
                    Log.e("BluetoothGatt", "unknow code: " + errCode);
                }
        }
        return str;
    }
}
