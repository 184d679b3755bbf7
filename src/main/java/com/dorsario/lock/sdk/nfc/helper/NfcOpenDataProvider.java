/*
 * Supplies the NfcBean open data for a lock identified by MAC, read from the given LockDatabase.
 */
package com.dorsario.lock.sdk.nfc.helper;

import android.content.Context;

import com.dorsario.lock.sdk.db.LockDatabase;
import com.dorsario.lock.sdk.nfc.bean.NfcBean;

public interface NfcOpenDataProvider {

    NfcBean createOpenData(Context context,LockDatabase lockDatabase,String mac);
}
