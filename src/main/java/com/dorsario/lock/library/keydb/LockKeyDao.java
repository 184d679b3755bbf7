/*
 * Keeps one row per paired lock in commonkeys, keyed by the lock's MAC address. The lock's secret
 * and MAC index are stored encrypted under the pair key held in temp2. saveKey replaces a lock's
 * row after pairing, and updateOpenDoorState refreshes its battery and counters after an unlock.
 * queryById rebuilds a PairLockResponse through cursorToKey, which decrypts both codes.
 * KeyDatabaseHelper also uses the static cipher helpers to re-encrypt rows during migration.
 */
package com.dorsario.lock.library.keydb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorsario.lock.library.R;
import com.dorsario.lock.library.response.OpenLockResponse;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.util.LockCipher;

public class LockKeyDao {

	private SQLiteDatabase database;
	private static LockKeyDao instance;
	private Context context;

	public static LockKeyDao getInstance(Context context) {

		if (instance == null) {
			synchronized (LockKeyDao.class) {
				if (instance == null)
					instance = new LockKeyDao(context);
			}
		}

		return instance;
	}

	private LockKeyDao(Context context) {

		// The application context is kept so the singleton does not hold on to an activity; it
		// supplies the SQL strings from resources.
		final Context appContext = context.getApplicationContext();
		this.context = appContext;

		KeyDatabaseHelper dbHelper = new KeyDatabaseHelper(appContext);
		database = dbHelper.getWritableDatabase();
	}
	
	public void saveKey(String bleDeviceMac, PairLockResponse key) {

		String lockMacAddress = key.getLockMacAddress();
		String pairKey = key.getPairKey();
		String authId = key.getAuthId();

		//Administrator ("01") when the auth ID equals the pair key, otherwise an ordinary key ("00")
		final boolean isManager = authId.equals(pairKey);
		String isManage = isManager ? "01" : "00";
		key.setManager(isManage);

		database.beginTransaction();
		try{
            // Deleting first, inside the same transaction, lets a re-pairing replace the lock's
            // row. If the insert fails, rollback restores the old row.
            deleteById(lockMacAddress);
            Object[] keys = new Object[] { lockMacAddress,
                    bleDeviceMac,
					key.getChipId(),
					key.getAuthId(),
					key.getBatteryLife(),
					key.getLockCategoryCode(),
					isManage,
					encryptPassword(key.getSecret(), pairKey),
					key.getAuthCount(),
					key.getLocalAuthCount(),
                    encryptPassword("00" + key.getMacAddressIndex(), pairKey),
					key.getLockType(),
                    pairKey,
                    key.getLockSerialNumber()};

            database.execSQL(context.getString(R.string.insert_table_commonkeys), keys);

			database.setTransactionSuccessful();
		}finally{
		    database.endTransaction();
		}
	}

	public void updateOpenDoorState(OpenLockResponse response) {

		database.beginTransaction();
		try{
			String authId = response.getAuthId();
			int batteryLife = response.getBatteryLife();

			int validTimes = response.getAuthCount();
			int cardLocalVersion = response.getAuthCount();
			String deviceMac = response.getLockMacAddress();
			// The lock must already have a stored row, because queryById returns null otherwise
			// and the getPairKey call below throws NullPointerException.
			PairLockResponse key = queryById(deviceMac);

			final boolean isManager = authId.equals(key.getPairKey());
			String isManage = isManager ? "01" : "00";

			Object[] keys = new Object[] { authId,
					batteryLife,
					isManage,
					validTimes,
					cardLocalVersion,
					deviceMac };

			database.execSQL(context.getString(R.string.update_table_commonkeys_open_door),
                    keys);

			database.setTransactionSuccessful();
		}finally{
		    database.endTransaction();
		}

	}

	public void modifyPassword(String bleDeviceMac, String password) {

		Cursor cursor = database.rawQuery("SELECT temp2 FROM commonkeys WHERE _id = ?",
				new String[] { bleDeviceMac });
		
		// A row for bleDeviceMac must exist, or reading column 0 throws on the empty cursor. The
		// new password is encrypted with that row's pair key and must be six characters long.
		cursor.moveToFirst();
		String pairKey = cursor.getString(0);
		cursor.close();

		Object[] keys;

		password = encryptPassword(password, pairKey);
		keys=new Object[] {password,bleDeviceMac};

		database.execSQL(context.getString(R.string.update_table_commonkeys_modify_password),
                keys);
	}

	public PairLockResponse queryById(String bleDeviceMac) {
		PairLockResponse key = null;
		
		Cursor cursor = database.rawQuery(context.getString(R.string.query_by_id),
                new String[] {bleDeviceMac});
		
		try{
			// Only the first matching row is used; with no match the method returns null.
			if (cursor.moveToFirst()) {
				key = cursorToKey(cursor);
			}
		}finally{
			cursor.close();
		}
		
		return key;
	}

	public void deleteById(String bleDeviceMac){
        database.execSQL(context.getString(R.string.delete_by_id), new Object[]{bleDeviceMac});
    }

	PairLockResponse cursorToKey(Cursor cursor) {

		// The pair key is read first because both encrypted columns below are decrypted with it.
		final String pairKey = cursor.getString(cursor.getColumnIndexOrThrow("temp2"));
		PairLockResponse key = new PairLockResponse(cursor
				.getString(cursor.getColumnIndexOrThrow("_id")));

		key.setLockMacAddress(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
		key.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		key.setChipId(cursor.getString(cursor.getColumnIndexOrThrow("chipid")));
		key.setAuthId(cursor.getString(cursor.getColumnIndexOrThrow("impowerid")));
		key.setBatteryLife(cursor.getInt(cursor.getColumnIndexOrThrow("bat")));
		key.setLockCategory(cursor.getString(cursor.getColumnIndexOrThrow("cate")));
		key.setManager(cursor.getString(cursor.getColumnIndexOrThrow("isadmin")));
        key.setSecret(decryptPassword(cursor.getString(cursor.getColumnIndexOrThrow("pwd")), pairKey));
		key.setAuthCount(cursor.getInt(cursor.getColumnIndexOrThrow("authortimes")));
		key.setLocalAuthCount(cursor.getInt(cursor.getColumnIndexOrThrow("localauthortimes")));
        // This yields six characters, and saveKey wrote the column from "00" followed by the
        // index.
        key.setMacAddressIndex(decryptPassword(cursor.getString(cursor.getColumnIndexOrThrow("indexkey")), pairKey));
		key.setLockType(cursor.getString(cursor.getColumnIndexOrThrow("temp1")));
        key.setLockSerialNumber(cursor.getInt(cursor.getColumnIndexOrThrow("key_flag")));
		key.setPairKey(pairKey);

		return key;
	}

    static String encryptPassword(String str, String key) {
        // Only exactly six characters without spaces are accepted, and anything else throws.
        // Example: "123456" is padded to "1234560000000000" before shifting.
        if (TextUtils.isEmpty(str) || str.length() != 6 || str.contains(" ")) {
            throw new RuntimeException("加密的字符串不能为空，不能包含空格并且长度要等于6： " + str);
        }
        // pad with zeros to 16 characters
        int padding = 16 - str.length();
        for (int i = 0; i < padding; i++) {
            str += "0";
        }
        return LockCipher.shiftDigits(str.substring(0, 16), toDigitString(key));
    }

    static String decryptPassword(String str, String key) {
        if (TextUtils.isEmpty(str) || str.length() != 16) {
            throw new RuntimeException("加密的字符串不能为空格,并且长度要等于16： " + str);
        }
        // Takes 16 characters and returns the first six of the result, which drops the zero
        // padding that encryptPassword added.
        return LockCipher.unshiftDigits(str, toDigitString(key)).substring(0, 6);
    }

    static String toDigitString(String password) {
        String ret = "";

        // Each hex character becomes one digit from 0 to 8. For "A3F9": A gives 10 % 9 = 1, 3
        // stays 3, F gives 15 % 9 = 6 and 9 gives 0, so the result is "1360". A non-hex character
        // makes parseInt throw NumberFormatException.
        for (int i = 0; i < password.length(); i++) {
            String subStr = password.substring(i, i + 1);
            int hex = Integer.parseInt(subStr, 16);
            if (hex != 0) {
                hex = hex % 9;
            }
            ret += hex;
        }

        return ret;
    }
}
