/*
 * Gives the report framework an adapter that stores lock-operation log records in KeyReportDb and
 * uploads them to the server. Every DbLogAdapter uses the Context held in a static field, which
 * the latest LogReportAdapter constructor sets, so one must be built before createReportAdapter is
 * used. upload sends the records' data strings with device, token and SDK details in one POST.
 * When the server accepts them and returns a Data object, upload broadcasts that object.
 * shouldReport spaces out uploads by the time elapsed for each reason code.
 */
package com.dorsario.lock.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.DeviceInfoUtil;
import com.dorsario.lock.library.domain.DBKeyLogBean;
import com.dorsario.lock.library.keydb.KeyReportDb;
import com.dorsario.lock.library.report.ReportAdapter;
import com.dorsario.lock.library.report.ReportAdapterFactory;
import com.dorsario.lock.sdk.TslConfig;
import com.dorsario.lock.sdk.util.ApiRequest;
import com.dorsario.lock.sdk.prefs.SdkPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LogReportAdapter implements ReportAdapterFactory<DBKeyLogBean>{

    /**
     * Shared by all adapters; each new LogReportAdapter replaces it.
     */
    private static Context mContext;

    public LogReportAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ReportAdapter<DBKeyLogBean> createReportAdapter() {
        // Each call returns a new adapter that opens the database instance for the current static
        // context.
        return new DbLogAdapter();
    }

    private static class DbLogAdapter implements ReportAdapter<DBKeyLogBean> {

        private KeyReportDb dao;

        public DbLogAdapter() {
            dao = KeyReportDb.getInstance(mContext);
        }

        @SuppressLint("LongLogTag")
        @Override
        public void addLog(Parcelable logBean) {
            // The framework passes a Parcelable; anything that is not a DBKeyLogBean fails here
            // with a ClassCastException.
            add((DBKeyLogBean) logBean);
        }

        @SuppressLint("LongLogTag")
        public void add(DBKeyLogBean logBean) {
            if (AppConfig.DEBUG_LOG()) {
                Log.i("OpenLockLogReportAdapter", "begin add");
            }
            dao.insertKeyReport(logBean);
        }

        @Override
        public List<DBKeyLogBean> loadRecent(int max) {
            return dao.queryRecent(max);
        }

        @Override
        public List<DBKeyLogBean> loadAll() {
            return dao.queryByCreateTime();
        }

        @SuppressLint("LongLogTag")
        @Override
        public List<DBKeyLogBean> loadAllImport() {
            // The result may be null, which the debug log reports as size 0.
            List<DBKeyLogBean> logs = dao.queryByResult();
            if (AppConfig.DEBUG_LOG()) {
                Log.i("OpenLockLogReportAdapter", "loadAllImport size: " + (logs == null ? 0 : logs.size()));
            }
            return logs;
        }

        @SuppressLint("LongLogTag")
        @Override
        public void delete(List<DBKeyLogBean> data) {
            if (AppConfig.DEBUG_LOG()) {
                Log.i("OpenLockLogReportAdapter", "delete LoginBean size: " + data.size());
            }
            dao.deleteRecords(data);
        }

        @SuppressLint("LongLogTag")
        @Override
        public boolean upload(List<DBKeyLogBean> datas) {
            if (AppConfig.DEBUG_LOG()) {
                Log.i("OpenLockLogReportAdapter", "begin upload lock log count: " + datas.size());
            }

            // Stays false unless a non-empty response carries an ErrorCode of 0 or more; every
            // exception is caught below and also yields false.
            boolean success = false;
            try {
                List<String> list = new ArrayList<String>();
                for (DBKeyLogBean bean : datas) {
                    // Only each record's data string is uploaded; other record fields are not
                    // sent.
                    list.add(bean.data);
                }
                String appKey = SdkPreferences.getAppKey(mContext);

                Map<String, String> params = new HashMap<>();
                params.put("SystemVersion", Build.VERSION.RELEASE);
                params.put("EquipmentModel", Build.MODEL);
                params.put("CountryCode", "86");
                // The list's default toString is sent, so records "a" and "b" become the text "[a,
                // b]".
                params.put("Items", list.toString());
                // SDKSource is added only when TslConfig is enabled, and it falls back to
                // "tsl_sdk" when no app key is stored.
                if (TslConfig.getInstance(mContext).isEnabled()) {
                    params.put("SDKSource", TextUtils.isEmpty(appKey) ? "tsl_sdk" : appKey);
                }
                params.put("AccessToken", SdkPreferences.getAccessToken(mContext));
                params.put("SDKVersion", "2.0.0");

                String userPhone = SdkPreferences.getUserPhone(mContext);
                if (!TextUtils.isEmpty(userPhone)) params.put("MobileNo", userPhone);

                params.put("Device", Build.MODEL);
                params.put("SysVersion", "" + Build.VERSION.SDK_INT);
                // The same TslConfig flag selects between the two upload endpoints.
                ApiRequest api = new ApiRequest(TslConfig.getInstance(mContext).isEnabled()
                        ? "/v0/Lock/UploadLog" : "/OpenApi/Upload/OpenLog", true);

                String result = api.post(mContext, params);

                if (!TextUtils.isEmpty(result)) {
                    if (AppConfig.DEBUG_LOG()) {
                        Log.d("OpenLockLogReportAdapter", "server response :" + result);
                    }
                    JSONObject json = new JSONObject(result);
                    // getInt throws when ErrorCode is absent or not numeric, and that lands in the
                    // catch with success false.
                    success = json.getInt("ErrorCode") >= 0;
                    if (AppConfig.DEBUG_LOG()) {
                        if (success) {
                            Log.i("OpenLockLogReportAdapter", "upload success size: " + datas.size());
                        } else {
                            Log.i("OpenLockLogReportAdapter", "upload lock log fail");
                        }
                    }

                    if (success) {
                        // optJSONObject returns null when Data is missing or is not an object, and
                        // in that case no broadcast is sent.
                        JSONObject data = json.optJSONObject("Data");
                        if (data == null) {
                            //服务器未返回 Data 时不发送广播
                            if (AppConfig.DEBUG_LOG()) {
                                Log.d("OpenLockLogReportAdapter", "no valid data, do not send broadcast");
                            }
                        } else {
                            Intent intent = new Intent("com.dorsario.lock.library.report.RESULT");
                            // Receivers get the server's Data object as a JSON string under the
                            // extra "data".
                            intent.putExtra("data", data.toString());
                            mContext.sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception e) {
                if (AppConfig.DEBUG_LOG()) {
                    Log.w("OpenLockLogReportAdapter", "upload lock log fail", e);
                }
            }
            return success;
        }

        // 600s 300s
        @Override
        public boolean shouldReport(long lastTime, int reason) {
            // Reason 1 needs more than 600000 ms since lastTime, and reason 4 needs more than
            // 300000 ms; any other reason never reports. For example, reason 1 with a last report
            // 540000 ms ago gives false, while 660000 ms ago gives true.
            boolean isNeedReport = false;
            long delta = System.currentTimeMillis() - lastTime;
            switch (reason) {
                case 1:
                    isNeedReport = delta > 10 * 60 * 1000;
                    break;
                case 4:
                    isNeedReport = delta > 5 * 60 * 1000;
                    break;
                default:
                    break;
            }
            return isNeedReport;
        }

        @Override
        public boolean canReport() {
            return true;
        }
    }
}
