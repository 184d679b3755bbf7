/*
 * Builds a key log record for an NFC door opening and queues it for upload through ReportManager.
 * reportOpenLog calls buildKeyLog, which fills the lock, timing, Bluetooth, channel, user and
 * location fields. reportOpenLog then sets the result code from the open outcome. It stores the
 * record with its creation time, its result and its JSON form. Any exception while building or
 * queuing is logged, and that record is dropped.
 */
package com.dorsario.lock.sdk.nfc.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorsario.lock.library.DeviceInfoUtil;
import com.dorsario.lock.library.domain.DBKeyLogBean;
import com.dorsario.lock.library.domain.KeyLogBean;
import com.dorsario.lock.library.domain.TerminusCipherToKeyEntity;
import com.dorsario.lock.library.report.ReportManager;
import com.dorsario.lock.library.util.JsonUtil;
import com.dorsario.lock.library.util.Utils;
import com.dorsario.lock.sdk.util.NfcLog;
import com.dorsario.lock.sdk.key.bean.KeyBean;
import com.dorsario.lock.sdk.prefs.SdkPreferences;

/**
 * nfc开锁生成一条开锁记录，并上报
 */

public class NfcLogReporter {

    /**
     * Does nothing when bean is null or isReport is false.
     */
    public static void reportOpenLog(Context context, KeyBean bean, boolean isReport) {
        if(bean!=null) {
            if (isReport) {
                try {
                    KeyLogBean log = buildKeyLog(bean, context);
                    // 2003 marks a successful open and 4001 a failed one.
                    log.result = bean.mNfcState.openDoorSuccess ? 2003 : 4001;
                    ReportManager.getInstance(context).addLog(new DBKeyLogBean(log.createTime, log.result, JsonUtil.getGson().toJson(log)));
                } catch (Exception e){
                    // Any failure while building or queuing ends here, such as a
                    // NumberFormatException from the lock category, and no record is queued.
                    e.printStackTrace();
                    NfcLog.error("NfcLibrary","report error",e);
                }
            }

        }
    }


    private static KeyLogBean buildKeyLog(KeyBean bean, Context context) {
        KeyLogBean keyLog = new KeyLogBean() ;
        keyLog.lockMac = bean.mac;
        keyLog.isRemote = 1;//nfc开锁 isRemote 为1
        TerminusCipherToKeyEntity entity = Utils.parseCipher(bean.cipher);
        keyLog.lockCode = bean.id;
        // A non-numeric lock category throws NumberFormatException, which reportOpenLog catches.
        keyLog.lockType = Integer.parseInt(entity.getLockCategory());
        keyLog.isAdmin = 0 ;
        keyLog.optionType = "0";
        // Elapsed open time is in the units of the NfcState timestamps, while createTime below is
        // in seconds.
        keyLog.spendTime = bean.mNfcState.openDoorEndTime - bean.mNfcState.openDoorStartTime;
        keyLog.createTime = System.currentTimeMillis() / 1000;

        // This runs before the colons are stripped, so the lookup receives the MAC as stored on
        // the bean.
        boolean isBle = Utils.isBleDevice(context,keyLog.lockMac);
        keyLog.blueToothChip = isBle ? "4.0" : "3.0";
        keyLog.bluetoothProtocol = isBle ? "BLE" : "SPP";
        keyLog.bluetoothintensity = 0 ;
        keyLog.protocol = "NFC";
        //  channelId渠道
        try {
            String channel = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("TERMINUS_PRODCUTKEY");
            // The default channel is used when the meta-data value is missing or empty; if the
            // package is not found, channelId stays unset.
            if (TextUtils.isEmpty(channel)) {
                keyLog.channelId = "tsl_official";
            } else {
                keyLog.channelId = channel;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        keyLog.mobileNo = SdkPreferences.getUserPhone(context);
        keyLog.userId = DeviceInfoUtil.getUserId(context);
        keyLog.latitude = DeviceInfoUtil.getUserLatitude(context);
        keyLog.longitude = DeviceInfoUtil.getUserLongitude(context);

        if(!TextUtils.isEmpty(keyLog.lockMac)){
            keyLog.lockMac = keyLog.lockMac.replaceAll(":", "");
        }
        return keyLog;
    }
}
