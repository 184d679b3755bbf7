/*
 * Builds and versions the SQLite store for paired-lock records (commonkeys) and result reports
 * (key_report). On first creation it makes both tables. It then copies rows from an older database
 * file on storage and re-encrypts their stored codes with each row's pair key from temp2. Upgrades
 * from version 4 onward run the per-step SQL from getUpgradeSqls in version order. Anything older
 * than version 4, and any downgrade, drops both tables and rebuilds them empty.
 */
package com.dorsario.lock.library.keydb;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import com.dorsario.lock.library.R;

import java.io.File;

/**
 * 操作数据库辅助工具类
 */
public class KeyDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "terminuskeys.db";
    /**
     * Oldest schema that can be upgraded in place: onUpgrade subtracts it to index getUpgradeSqls,
     * and versions below it are rebuilt from scratch.
     */
    static final int DATABASE_VERSION_4 = 4;
    /**
     * Raising this needs one more entry in getUpgradeSqls, because the upgrade loop indexes that
     * array by version minus 4.
     */
    static final int DATABASE_VERSION = 7;

    private Context mContext;

    public KeyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        createKeyReportTable(db);
    }

    //Creates the keys table
    private void createTables(SQLiteDatabase db) {
        // The order matters: the table must exist before old rows are copied in, and the copy must
        // finish before migrateKeyPasswords re-encrypts them. With no old file the table stays
        // empty and the re-encryption loop does nothing.
        db.execSQL(mContext.getString(R.string.create_table_commonkeys));
        //Then move the old database content into the new database
        migrateOldDatabase(db);
        //re-encrypt the stored passwords with each key's pair key
        migrateKeyPasswords(db);

    }

    private void createKeyReportTable(SQLiteDatabase db) {
        db.execSQL(KeyDatabaseHelper.getCreateKeyReportSql());
    }

    private static String getCreateKeyReportSql() {
        // IF NOT EXISTS lets onUpgrade run this in the 5 -> 6 step and again after the loop
        // without failing.
        return "CREATE table IF NOT EXISTS key_report (r_id Integer PRIMARY KEY AUTOINCREMENT ,create_time Integer ,result_id Integer,r_data TEXT)";
    }

    private static String[][] getUpgradeSqls() {

        // Entry i holds the statements that move version 4 + i to 5 + i. A 5 -> 7 upgrade runs
        // entries 1 and 2, creating key_report and then adding key_flag.
        return new String[][]{
                new String[]{},//4 -> 5
                new String[]{getCreateKeyReportSql()},//5 -> 6
                new String[]{"ALTER TABLE commonkeys ADD COLUMN key_flag Integer"} //6 -> 7
        };
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion >= DATABASE_VERSION_4) {
            if (oldVersion == DATABASE_VERSION_4) {
                // Only a version-4 database still holds its codes under the Bluetooth-address key,
                // so only it is re-encrypted here.
                migrateKeyPasswords(db);
            }

            // The report table comes with the 5 -> 6 step; from version 6 on its records stay.
            if (oldVersion < 6) {
                dropKeyReportTable(db);
            }

            String[][] upgradeSqls = getUpgradeSqls();
            // Example: 4 -> 7 runs i = 0, 1, 2, and 6 -> 7 runs only i = 2.
            for (int i = oldVersion - DATABASE_VERSION_4; i < newVersion - DATABASE_VERSION_4; i++) {
                for (String sql : upgradeSqls[i]) {
                    db.execSQL(sql);
                }
            }

            // recreate the report table if it was dropped above and no step did
            createKeyReportTable(db);
        } else {
            // 删除老数据库表
            dropTables(db);
            // Below version 4 no upgrade path exists, so all stored keys and reports are
            // discarded.
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 删除老数据库表
        dropTables(db);
        onCreate(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.drop_table_commonkeys));
        db.execSQL(mContext.getString(R.string.drop_table_key_report));
    }

    private void dropKeyReportTable(SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.drop_table_key_report));
    }

    /**
     * 重新加密密钥：先用蓝牙地址派生的旧密钥解密，再用 temp2 加密
     * @param db
     */
    private void migrateKeyPasswords(SQLiteDatabase db) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter there is no address that the old keys were encrypted with.
        if (adapter == null) {
            return;
        }
        // With the colons removed the address is 12 hex digits, and appending four zeros makes the
        // 16-character old key.
        String bluetoothAddress = adapter.getAddress().replace(":","");
        String oldKey = bluetoothAddress + "0000";

        Cursor cursor = db.rawQuery("SELECT _id, pwd, indexkey, temp2 FROM commonkeys;", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String lockId = cursor.getString(0);
                String pwd = cursor.getString(1);
                String indexKey = cursor.getString(2);
                String pairKey = cursor.getString(3);

                if (TextUtils.isEmpty(pairKey)){
                    // A row without a pair key gets the address plus twelve zeros, and that value
                    // is written back to temp2 so later reads decrypt with the same key.
                    pairKey = bluetoothAddress + "000000000000";
                }

                // decryptPassword throws unless the stored value is exactly 16 characters, and
                // that aborts the whole migration.
                pwd = LockKeyDao.decryptPassword(pwd, oldKey);
                pwd = pwd.substring(0, 6);

                indexKey = LockKeyDao.decryptPassword(indexKey, oldKey);
                indexKey = indexKey.substring(0, 6);

                pwd = LockKeyDao.encryptPassword(pwd, pairKey);
                indexKey = LockKeyDao.encryptPassword(indexKey, pairKey);

                String sql = "UPDATE commonkeys SET pwd=?, indexkey=?, temp2=? WHERE _id=?;";

                db.execSQL(sql, new Object[]{pwd,indexKey,pairKey,lockId});
            }

            cursor.close();
        }
    }

    private void migrateOldDatabase(SQLiteDatabase db) {
        // The legacy file has the same name as the current database but sits under
        // getDatabasePath, not in the app's database directory.
        final File file = new File(getDatabasePath(), DATABASE_NAME);
        if (!file.exists() || !file.isFile()) {
            return;
        }
        try {
            //导入原有的数据库文件夹
            db.beginTransaction();
            final SQLiteDatabase dbOld = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            //导入key数据
            final Cursor queryKey = dbOld.rawQuery("SELECT * FROM commonkeys;", null);
            final ContentValues cv = new ContentValues(15);
            final int count = queryKey.getColumnCount();
            while (queryKey.moveToNext()) {
                cv.clear();
                for (int i = 0; i < count; i++) {
                    // Each column is copied by name, so every column of the old table must also
                    // exist in the new commonkeys schema.
                    cv.put(queryKey.getColumnName(i), queryKey.getString(i));
                }
                db.insert("commonkeys", null, cv);
            }
            db.setTransactionSuccessful();
            queryKey.close();
            dbOld.close();
            // The file is deleted as soon as the copy is marked successful, so the import runs
            // once; endTransaction in finally then commits it.
            file.delete();
        } finally {
            db.endTransaction();
        }
    }

    public String getDatabasePath() {
        // 优先选择sdcard
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "TSL" + File.separator
                    + "com.dorsario.lock" + File.separator;
        }
        return Environment.getDataDirectory().getAbsolutePath() + File.separator
                + "TSL" + File.separator
                + "com.dorsario.lock/db/";
    }

}
