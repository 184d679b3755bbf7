/*
 * SQLiteOpenHelper that creates the office_info, key_list and open_key_list tables on first open.
 * It upgrades by running per-version ALTER statements in one transaction, and on downgrade drops
 * and rebuilds key_list and office_info. The caller supplies the database name and version.
 */
package com.dorsario.lock.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeyDbHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper rejects versions below 1. onUpgrade indexes the upgrade table by version,
     * so with its four entries newVersion can be at most 4.
     */
    public KeyDbHelper(Context context, String dbName, int newVersion) {
        super(context, dbName, null, newVersion);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh tables already include every column the upgrade steps add, such as key_flag and
        // IsLimitOpen, so a new database needs no migration.
        createOfficeTable(db);
        createKeyListTable(db);
        createOpenKeyListTable(db);
    }

    private void createOfficeTable(SQLiteDatabase db) {

        try {

            String sql = "CREATE table IF NOT EXISTS office_info (" +
                    "id TEXT PRIMARY KEY  ," + //TEXT,PRIMARYKEY:id，不可重复
                    "name TEXT," +
                    "type Integer," +
                    "parent_id TEXT," +
                    "b_id TEXT," +
                    "b_name TEXT," +
                    "f_id TEXT," +
                    "f_name TEXT," +
                    "v_address TEXT," +
                    "v_phone TEXT," +
                    "v_lat REAL," +
                    "v_log REAL," +
                    "is_admin Integer," +
                    "is_inviting Integer," +
                    "key_count Integer," +
                    "temp1 TEXT," +
                    "temp2 Integer," +
                    "temp3 TEXT," +
                    "temp4 Integer," +
                    "house_auth_type TEXT," +
                    "check_in_time TEXT," +
                    "check_out_time TEXT," +
                    "apply_inviteday_limit Integer)";
            // Errors are printed and swallowed, so each table's creation runs even if an earlier
            // one failed.
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createKeyListTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE table IF NOT EXISTS key_list (" +
                    "id TEXT PRIMARY KEY UNIQUE," + //ID,TEXT,PRIMARYKEY
                    "name TEXT," + //NAME,TEXT
                    "type Integer," + //TYPE,Integer
                    "source Integer," + //SOURCE,Integer
                    "cipher TEXT," + //Cipher,TEXT
                    "is_shareable Integer," + //IsShareable,Integer
                    "key_group TEXT," + //KeyGroup,TEXT
                    "key_enalbe Integer," + //Enalbe,Integer
                    "last_time Integer," + //LastTime,Integer
                    "key_mac TEXT," + //MAC,TEXT
                    "auth_type Integer," + //AuthType,Integer
                    "start_time Integer," + //StartTime,Integer
                    "end_time Integer," + //EndTime,Integer
                    "user_from TEXT," + //UserFrom,TEXT
                    "user_from_name TEXT," + //UserFromName,TEXT
                    "sort Integer," + //SORT,Integer
                    "state Integer," + //STATE,Integer
                    "lock_code TEXT," + //LockCode,TEXT
                    "is_show Integer," + //ISSHOW,Integer
                    "create_time Integer," + //CreateTime,Integer
                    "group_id Integer," +//GroupId,Integer
                    "group_name TEXT,"+//GroupName,TEXT
                    "temp1 TEXT,"+//Temp1,TEXT
                    "temp2 TEXT,"+//Temp2,TEXT
                    "temp3 Integer,"+//Temp3,Integer
                    "temp4 Integer,"+//Temp4,Integer
                    "flag Integer,"+//Flag,Integer
                    "IsLimitOpen Integer,"+//IsLimitOpen,Integer
                    "key_flag Integer)";//KEY_FLAG,Integer
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createOpenKeyListTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE table IF NOT EXISTS open_key_list (" +
                    "OpenId TEXT PRIMARY KEY UNIQUE," +//ID， 1. OpenId ,TEXT,PRIMARYKEY
                    "DeviceId TEXT," + //2.DeviceId,TEXT
                    "Name TEXT," + //3.Name,TEXT
                    "Mac TEXT," + //4.MAC,TEXT
                    "Secret TEXT," + //5.Secret,TEXT
                    "FunctionBits Integer," + //6.FunctionBits,Integer
                    "Location TEXT," + //7.Location,TEXT
                    "Cipher TEXT," + //8.Cipher,TEXT
                    "AuthId TEXT," + //9.AuthId,TEXT
                    "Time TEXT," + //10.Time,TEXT
                    "NumberLimit Integer," + //11.NumberLimit,Integer
                    "TimeLimit Integer," + //12.TimeLimit,Integer
                    "UseTimes Integer," +//13.UseTimes,Integer
                    "IsSecond Integer,"+//14.IsSecond,Integer
                    "Invalid Integer,"+//15.Invalid,Integer
                    "Type Integer,"+//16.Type,Integer
                    "Times Integer)";//17.Times,Integer
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 升级sql语句
     */
    private static String[][] getUpgradeSql() {
        // 每个版本升级要调用的sql语句写在一个String[]里
        final String[][] sqls = {
                new String[]{},    //版本0:不做更新
                new String[]{
                        "ALTER TABLE key_list ADD COLUMN key_flag Integer",
                        "ALTER TABLE office_info ADD COLUMN house_auth_type TEXT",
                        "ALTER TABLE office_info ADD COLUMN check_in_time TEXT",
                        "ALTER TABLE office_info ADD COLUMN check_out_time TEXT",
                        "ALTER TABLE office_info ADD COLUMN apply_inviteday_limit Integer"
                },
                new String[]{}, // 版本2语句
                new String[]{ // 版本3语句
                        "ALTER TABLE key_list ADD COLUMN IsLimitOpen Integer",
                },
        };
        // Entry i holds the statements that move the schema from version i to i+1; empty arrays
        // are versions with no change.
        return sqls;
    }

    /**
     * 执行升级
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 每次升级，都从老版本到新版本顺序执行
        db.beginTransaction();
        try {
            final String[][] sqls = getUpgradeSql();
            // Example: old 1, new 4 runs entry 1 (five ALTERs), entry 2 (nothing) and entry 3
            // (adds IsLimitOpen), in that order.
            for (int version = oldVersion; version < newVersion; version++) {
                final String[] sqlOfVer = sqls[version];
                for (String sql : sqlOfVer) {
                    // Any failing statement throws past setTransactionSuccessful, so
                    // endTransaction rolls back every step of this upgrade.
                    db.execSQL(sql);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * open_key_list is not dropped, so after a downgrade it keeps its rows and structure, since
     * onCreate uses IF NOT EXISTS.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists key_list");
        db.execSQL("drop table if exists office_info");
    }

    /**
     * 执行降级，删除钥匙表和办公信息表，重建表结构
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            dropTables(db);
            // Recreates the dropped tables with the current full schema; their stored rows are
            // lost.
            onCreate(db);
        }
    }
}
