/*
 * Persists lock keys and open-auth device grants in one SQLite database that a single lazily
 * created instance opens and keeps for the life of the process. Key rows in key_list are read back
 * into KeyBean objects by id; open-auth rows in open_key_list are written from and rebuilt into
 * TerminusOpenAuthBean objects. insertOpenAuthList replaces the whole open-auth table, clearing it
 * before inserting. AuthId values are encrypted with the app key from TslConfig on write and
 * decrypted on read, so both paths depend on that key staying the same between calls.
 */
package com.dorsario.lock.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsario.lock.library.util.Utils;
import com.dorsario.lock.sdk.TslConfig;
import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.util.CryptoUtil;
import com.dorsario.lock.sdk.key.bean.KeyBean;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean.AuthInfo;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean.AuthTime;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class LockDatabase {
    private final Context mContext;
    private SQLiteDatabase database;


    /**
     * Volatile so the double-checked null test in getInstance sees a fully built instance from
     * another thread.
     */
    private static volatile LockDatabase mKeysDB;

    public static LockDatabase getInstance(Context context){
        if(mKeysDB == null){
            synchronized (LockDatabase.class){
                if(mKeysDB == null){
                    // Only the first caller's context is used; contexts passed by later callers
                    // are ignored once the instance exists.
                    mKeysDB = new LockDatabase(context.getApplicationContext());
                }
            }
        }
        return mKeysDB;
    }

    private LockDatabase(Context context){
        mContext = context.getApplicationContext();
        KeyDbHelper dbHelper = new KeyDbHelper(mContext, "terminus.db",
                4);
        // The writable handle is opened once here and shared by every method; nothing in this
        // class closes it.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Maps the current cursor row to a KeyBean and does not move the cursor, so callers drive
     * iteration.
     */
    private KeyBean readKeyBean(Cursor cursor) {
        KeyBean keyBean = new KeyBean();
        keyBean.id = cursor.getString(cursor.getColumnIndex("id"));
        keyBean.name = cursor.getString(cursor.getColumnIndex("name"));
        keyBean.type = cursor.getInt(cursor.getColumnIndex("type"));
        keyBean.cipher = cursor.getString(cursor.getColumnIndex("cipher"));
        // Booleans stay at the KeyBean default unless the column is positive, so this method only
        // ever sets them true.
        if (cursor.getInt(cursor.getColumnIndex("is_shareable")) > 0) {
            keyBean.isShareable = true;
        }
        keyBean.mac = cursor.getString(cursor.getColumnIndex("key_mac"));
        if (cursor.getInt(cursor.getColumnIndex("source")) == 1) {
            keyBean.isTerminusKey = true;
        }
        keyBean.keyFlag = cursor.getInt(cursor.getColumnIndex("key_flag"));
        keyBean.authType = cursor.getInt(cursor.getColumnIndex("auth_type"));

        // Time, sender, group and limit fields are read only for keys whose source is not 1 and
        // whose auth_type is zero or more; other keys keep the KeyBean defaults for all of them.
        if (!keyBean.isTerminusKey && keyBean.authType >= 0) {
            keyBean.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
            keyBean.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
            keyBean.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));

            keyBean.userFrom = cursor.getString(cursor.getColumnIndex("user_from"));
            keyBean.userFromName = cursor.getString(cursor.getColumnIndex("user_from_name"));

            keyBean.remoteSort = cursor.getInt(cursor.getColumnIndex("sort"));
            keyBean.remoteState = cursor.getInt(cursor.getColumnIndex("state"));
            keyBean.remoteChipId = cursor.getString(cursor.getColumnIndex("lock_code"));
            keyBean.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
            keyBean.groupName = cursor.getString(cursor.getColumnIndex("group_name"));

            keyBean.IsLimitOpen = cursor.getInt(cursor.getColumnIndex("IsLimitOpen"));
            keyBean.flag = cursor.getInt(cursor.getColumnIndex("flag"));
            // Only bit 0 of flag sets isNeedCheckIn, e.g. flag 3 gives true while flag 2 gives
            // false.
            if ((keyBean.flag & 1) != 0) {
                keyBean.isNeedCheckIn = true;
            }
            keyBean.houseId = cursor.getString(cursor.getColumnIndex("key_group"));
        }

        if (cursor.getInt(cursor.getColumnIndex("is_show")) > 0) {
            keyBean.isShow = true;
        }
        keyBean.isBLEDevice = Utils.isBleDevice(mContext, keyBean.mac);
        return keyBean;
    }

    /**
     * 查询钥匙
     * @param queryShow 是否查询显示的
     */
    public ArrayList<KeyBean> queryKeys(String keyIds, boolean queryShow) {
        ArrayList<KeyBean> list = new ArrayList<KeyBean>();
        // The ids are bound as arguments instead of pasted into the SQL, so quotes inside an id
        // cannot change the statement.
        String[] idArgs = splitKeyIds(keyIds);
        String placeholders = buildPlaceholders(idArgs.length);
        String querySql = "select * from key_list where id IN (" + placeholders + " )";
        if (queryShow) {
            //过滤只查询显示的钥匙
            querySql = "select * from key_list where id IN (" + placeholders + " ) and " + "is_show" + " = 1";
        }
        Cursor c = null;
        try {
            // A caught SQLException returns whatever rows were read so far, so callers get an
            // empty or partial list and never null.
            c = database.rawQuery(querySql, idArgs);
            while (c.moveToNext()) {
                list.add(readKeyBean(c));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return list;
    }

    /**
     * Splits a comma-separated id string and strips one pair of surrounding quotes from each part;
     * for "'a', 'b''c', \"d\", ,e" it yields a, b'c, d and e. Doubled single quotes collapse only
     * inside single quotes, and blank parts are dropped.
     */
    private static String[] splitKeyIds(String keyIds) {
        List<String> ids = new ArrayList<String>();
        if (keyIds != null) {
            for (String part : keyIds.split(",")) {
                String id = part.trim();
                if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                    id = id.substring(1, id.length() - 1).replace("''", "'");
                } else if (id.length() >= 2 && id.startsWith("\"") && id.endsWith("\"")) {
                    id = id.substring(1, id.length() - 1);
                }
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Returns count question marks joined by commas, e.g. 3 gives "?,?,?" and 0 gives an empty
     * string.
     */
    private static String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    public void clear() {
        try {
            // Both deletes share one transaction: if either throws a SQLiteException,
            // setTransactionSuccessful is skipped and endTransaction rolls both back. Key rows
            // with source 1 are kept.
            database.beginTransaction();
            database.execSQL("delete from key_list" + " where source" + " in(3,2)");
            database.execSQL("delete from office_info");
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The table is emptied in its own committed transaction before any insert, so a
     * RuntimeException from encryptText partway leaves only the rows inserted so far. A null list
     * just clears the table and returns 0.
     */
    public int insertOpenAuthList(List<TerminusOpenAuthBean> list) {
        int result = 0;
        clearOpenAuths();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Adds up each insertOpenAuth result, which is the new row id cast to int or -1
                // for a failed insert, not a count of rows.
                result = result + insertOpenAuth(list.get(i));
            }
        }
        return result;
    }

    public int insertOpenAuth(TerminusOpenAuthBean bean) {
        int row = 0;
        ContentValues vals = new ContentValues();
        // OpenId is the plain concatenation of DeviceId and AuthId, e.g. "D1" and "A9" give
        // "D1A9"; deleteOpenAuth rebuilds the same value to find the row.
        vals.put("OpenId", bean.mDeviceInfo.DeviceId + bean.mAuthInfo.AuthId);
        vals.put("DeviceId", bean.mDeviceInfo.DeviceId);
        vals.put("Name", bean.mDeviceInfo.Name);
        vals.put("Mac", bean.mDeviceInfo.Mac);
        vals.put("Secret", bean.mDeviceInfo.Secret);
        vals.put("FunctionBits", bean.mDeviceInfo.FunctionBits);
        vals.put("Location", bean.mDeviceInfo.Location);
        vals.put("Type", bean.mDeviceInfo.Type);
        vals.put("Cipher", Utils.convertCipher(bean.mDeviceInfo.Cipher, bean.mDeviceInfo.Type));
        // AuthId is stored encrypted with the app key, so an empty AuthId or an encryption failure
        // throws here.
        vals.put("AuthId", encryptText(bean.mAuthInfo.AuthId));
        // A null Time list leaves the column unset; readOpenAuth treats a null or empty value as
        // no time list.
        if (bean.mAuthInfo.Time != null) {
            vals.put("Time", new Gson().toJson(bean.mAuthInfo.Time));
        }
        vals.put("Times", bean.mAuthInfo.Times);
        vals.put("UseTimes", bean.mAuthInfo.UseTimes);
        vals.put("NumberLimit", bean.mAuthInfo.NumberLimit);
        vals.put("TimeLimit", bean.mAuthInfo.TimeLimit);
        vals.put("IsSecond", bean.mAuthInfo.IsSecond);
        // Stored as 1 or 0; readOpenAuth maps only 1 back to true.
        vals.put("Invalid", bean.mAuthInfo.Invalid ? 1 : 0);
        try {
            row = (int) database.insert("open_key_list", null, vals);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * 查询 OpenAuth 钥匙列表
     */
    public ArrayList<TerminusOpenAuthBean> queryOpenAuths() {
        ArrayList<TerminusOpenAuthBean> list = null;
        Cursor c = null;
        try {
            // The list is created only after the query succeeds, so a failing rawQuery makes this
            // method return null.
            c = database.rawQuery("select * from " + "open_key_list", null);
            list = new ArrayList<TerminusOpenAuthBean>();
            while (c.moveToNext()) {
                // readOpenAuth can throw a RuntimeException from decryptText, which is not caught
                // here and escapes after the finally closes the cursor.
                list.add(readOpenAuth(c));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return list;
    }

    public void clearOpenAuths() {
        try {
            database.beginTransaction();
            database.execSQL("delete from " + "open_key_list");
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public int deleteOpenAuth(TerminusOpenAuthBean bean) {
        int result = 0;
        try {
            // Returns the number of deleted rows; it matches only if DeviceId and AuthId are
            // exactly those used when the row was inserted.
            result = database.delete("open_key_list", "OpenId" + "=?", new String[]{bean.mDeviceInfo.DeviceId + bean.mAuthInfo.AuthId});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private TerminusOpenAuthBean readOpenAuth(Cursor cursor) {
        TerminusOpenAuthBean bean = new TerminusOpenAuthBean();
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.DeviceId = cursor.getString(cursor.getColumnIndex("DeviceId"));
        deviceInfo.Name = cursor.getString(cursor.getColumnIndex("Name"));
        deviceInfo.Mac = cursor.getString(cursor.getColumnIndex("Mac"));
        deviceInfo.Secret = cursor.getString(cursor.getColumnIndex("Secret"));
        deviceInfo.FunctionBits = cursor.getInt(cursor.getColumnIndex("FunctionBits"));
        deviceInfo.Location = cursor.getString(cursor.getColumnIndex("Location"));
        // Cipher comes back in the converted form written by insertOpenAuth; it is not converted
        // back here.
        deviceInfo.Cipher = cursor.getString(cursor.getColumnIndex("Cipher"));
        deviceInfo.Type = cursor.getInt(cursor.getColumnIndex("Type"));

        AuthInfo authInfo = new AuthInfo();
        // A row with an empty AuthId throws here, while a decryption failure leaves AuthId null.
        authInfo.AuthId = decryptText(cursor.getString(cursor.getColumnIndex("AuthId")));
        String timeStr = cursor.getString(cursor.getColumnIndex("Time"));
        if (!TextUtils.isEmpty(timeStr)) {
            // The TypeToken gives Gson the generic element type so the JSON array is rebuilt as a
            // list of AuthTime objects.
            authInfo.Time = new Gson().fromJson(timeStr, new TypeToken<List<AuthTime>>() {
            }.getType());
        }
        authInfo.Times = cursor.getInt(cursor.getColumnIndex("Times"));
        authInfo.UseTimes = cursor.getInt(cursor.getColumnIndex("UseTimes"));
        authInfo.NumberLimit = cursor.getInt(cursor.getColumnIndex("NumberLimit"));
        authInfo.TimeLimit = cursor.getInt(cursor.getColumnIndex("TimeLimit"));
        authInfo.IsSecond = cursor.getInt(cursor.getColumnIndex("IsSecond"));
        authInfo.Invalid = cursor.getInt(cursor.getColumnIndex("Invalid")) == 1;

        bean.mAuthInfo = authInfo;
        bean.mDeviceInfo = deviceInfo;
        return bean;
    }

    /**
     * 取终端的appKey加密文字
     */
    private String encryptText(String text) {
        // Throws on null or empty text, and when CryptoUtil rejects the input, so no null is stored.
        String result = null;
        if (TextUtils.isEmpty(text)) {
            throw new RuntimeException("加密的字符串不能为空： " + text);
        }
        try {
            result = CryptoUtil.encryptToBase64(text, TslConfig.getInstance(mContext).getAppKey());
        } catch (TerminusCheckException e) {
            e.printStackTrace();
        }
        if (result == null) {
            throw new RuntimeException("加密失败");
        }
        return result;
    }

    /**
     * 取终端的appKey解密文字
     */
    private String decryptText(String text) {
        // Unlike encryptText, a TerminusCheckException here yields null rather than an exception,
        // so only empty input throws.
        String result = null;
        if (TextUtils.isEmpty(text)) {
            throw new RuntimeException("加密的字符串不能为空格： " + text);
        }
        try {
            result = CryptoUtil.decryptFromBase64(text, TslConfig.getInstance(mContext).getAppKey());
        } catch (TerminusCheckException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 按 Mac 查询 OpenAuth 钥匙，返回第一条
     */
    public TerminusOpenAuthBean queryOpenAuthByMac(String mac) {
        String querySql = "select * from " + "open_key_list" + " where " + "Mac" + " = ?";
        ArrayList<TerminusOpenAuthBean> tmpList = null;
        Cursor c = null;
        TerminusOpenAuthBean authBean = null;
        try {
            // String.valueOf turns a null mac into the text "null", so a null argument matches
            // rows whose Mac is literally that string.
            c = database.rawQuery(querySql, new String[]{String.valueOf(mac)});
            tmpList = new ArrayList<TerminusOpenAuthBean>();
            while (c.moveToNext()) {
                tmpList.add(readOpenAuth(c));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        // The query has no ORDER BY, so with several rows for one Mac the one returned is
        // whichever SQLite yields first; no rows or a failed query give null.
        if (tmpList != null && !tmpList.isEmpty()) {
            authBean = tmpList.get(0);
        }
        return authBean;
    }


}
