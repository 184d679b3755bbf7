/*
 * Stores and reads result records in key_report, each with a creation time, a result code and a
 * text payload. A lazily created singleton opens the writable database through KeyDatabaseHelper,
 * which creates or upgrades the schema on that first open. Every query goes through queryList,
 * which maps rows with toKeyReportBean. deleteRecords removes a batch by record id in one
 * transaction.
 */
package com.dorsario.lock.library.keydb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.domain.DBKeyLogBean;

import java.util.ArrayList;
import java.util.List;

public class KeyReportDb {
    private static volatile KeyReportDb instance;

    private SQLiteDatabase database;

    private KeyReportDb(Context context) {
        KeyDatabaseHelper dbHelper = new KeyDatabaseHelper(context);
        // Opening here runs KeyDatabaseHelper's onCreate or onUpgrade before any record is read or
        // written.
        database = dbHelper.getWritableDatabase();
    }

    public static KeyReportDb getInstance(Context context) {
        if (instance == null) {
            synchronized (LockKeyDao.class) {
                if (instance == null)
                    instance = new KeyReportDb(context);
            }
        }

        return instance;
    }

    private ContentValues toContentValues(DBKeyLogBean bean) {
        ContentValues cv = new ContentValues();
        cv.put("create_time", bean.createTime);
        cv.put("result_id", bean.result);
        cv.put("r_data", bean.data);

        return cv;
    }

    public void insertKeyReport(DBKeyLogBean bean) {

        ContentValues values = toContentValues(bean);
        try {
            // A failed insert is only printed, so the caller gets no sign that the record was not
            // stored.
            database.insert("key_report", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<DBKeyLogBean> queryRecent(int count) {
        // Returns the newest records first by auto-increment id. In SQLite a count of 0 returns no
        // rows and a negative count removes the limit.
        String sql = "SELECT * FROM key_report ORDER BY r_id DESC LIMIT " + count;

        return queryList(sql);
    }

    public ArrayList<DBKeyLogBean> queryByCreateTime() {
        String sql = "select * from key_report order by create_time asc";

        return queryList(sql);
    }

    public ArrayList<DBKeyLogBean> queryByResult() {
        String sql = "select * from key_report order by result_id desc";
        return queryList(sql);
    }

    private ArrayList<DBKeyLogBean> queryList(String sql) {
        ArrayList<DBKeyLogBean> list = new ArrayList<DBKeyLogBean>();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                list.add(toKeyReportBean(cursor));
            }
        } catch (Exception e) {
            // Errors are printed and the rows read so far are returned, so an empty list can mean
            // either no records or a failed query.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    private DBKeyLogBean toKeyReportBean(Cursor cursor) {
        DBKeyLogBean bean = new DBKeyLogBean();
        bean.recordId = cursor.getInt(cursor.getColumnIndex("r_id"));
        bean.createTime =  cursor.getLong(cursor.getColumnIndex("create_time"));
        bean.result = cursor.getInt(cursor.getColumnIndex("result_id"));
        bean.data = cursor.getString(cursor.getColumnIndex("r_data"));

        return bean;
    }


    public synchronized void deleteRecords(List<DBKeyLogBean> records) {
        if (records == null || records.size() <= 0) {
            return;
        }

        try {
            // If any delete throws SQLiteException, setTransactionSuccessful is skipped and
            // endTransaction rolls back the whole batch.
            database.beginTransaction();
            for (int i = 0; i < records.size(); i++) {
                deleteRecord(records.get(i).recordId);
            }

            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    private void deleteRecord(int id) {
        String sql = "delete from key_report where r_id = " + id;
        database.execSQL(sql);

        // The executed statement is logged only when debug logging is on.
        if (AppConfig.DEBUG_LOG()) {
            Log.w("KeyReportDB", sql);
        }

    }
}
