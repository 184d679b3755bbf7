/*
 * Builds NfcBean open data for a lock MAC from its stored open-auth record. The MAC is looked up
 * without colons. No record, or a record limited by use count but not by time, yields null.
 * Otherwise password, pair address, index, type and cipher come from the parsed cipher, and lift
 * keys also get a floor. Time-limited keys are checked against the current time, and any failure
 * is ORed into nfcState as a bit.
 */
package com.dorsario.lock.sdk.nfc.helper.impl;

import android.content.Context;
import android.util.Log;

import com.dorsario.lock.library.domain.TerminusCipherToKeyEntity;
import com.dorsario.lock.library.util.Utils;
import com.dorsario.lock.sdk.TslConstants;
import com.dorsario.lock.sdk.TslOpenHelper;
import com.dorsario.lock.sdk.db.LockDatabase;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.nfc.bean.NfcBean;
import com.dorsario.lock.sdk.nfc.helper.NfcOpenDataProvider;

public class NfcOpenDataImpl implements NfcOpenDataProvider {

  @Override
  public NfcBean createOpenData(Context context, LockDatabase lockDatabase, String mac) {
    NfcBean nfcBean = null;

    TerminusOpenAuthBean openAuth = lockDatabase.queryOpenAuthByMac(mac.replace(":", ""));
    if (openAuth != null) {
      int numberLimit = openAuth.mAuthInfo.NumberLimit;
      int timeLimit = openAuth.mAuthInfo.TimeLimit;

      // Keys with only a use-count limit get no NfcBean, so the method returns null for them.
      if (numberLimit == 1 && timeLimit == 0) {
      } else {
        nfcBean = new NfcBean();
        TerminusCipherToKeyEntity entity = Utils.parseCipher(openAuth.mDeviceInfo.Cipher);
        nfcBean.password  = entity.getPassword();
        nfcBean.uuid  = entity.getPairAddress();
        nfcBean.index = entity.getAddressIndex();
        nfcBean.type = openAuth.mDeviceInfo.Type;
        nfcBean.cipher = openAuth.mDeviceInfo.Cipher;
        if (openAuth.mDeviceInfo.Type == TslConstants.USER_LIFT_IN
            || openAuth.mDeviceInfo.Type == TslConstants.USER_LIFT_OUT) {
          // For lift types the floor repeats the pair address that is also stored in uuid.
          nfcBean.floor  = entity.getPairAddress();
        }
        // 识别次数 和识别时间 同时存在
        if (timeLimit == 1) {
          // Seconds are the unit passed to checkAuthTime; a result of 0 means the key is within
          // its time window.
          long currentTime = System.currentTimeMillis() / 1000;
          int errorCode = TslOpenHelper.checkAuthTime(openAuth, currentTime);
          if (errorCode != 0) {
            if (errorCode == TslConstants.TSL_ERROR_KEY_NOT_IN_TIME) {
              // Each check result sets its own bit: -1 gives 1, not in time gives 2, over time
              // gives 4. Bits are ORed in, so earlier bits stay set.
              nfcBean.nfcState = nfcBean.nfcState | 2;
              Log.e("NfcOpenDataImpl", "NfcOpenDataImpl: this key is overdue");
            }
            if (errorCode == TslConstants.TSL_ERROR_KEY_OVER_TIME) {
              nfcBean.nfcState = nfcBean.nfcState | 4;
              Log.e("NfcOpenDataImpl", "NfcOpenDataImpl: this key is expire");
            }
            if (errorCode == -1) {
              nfcBean.nfcState = nfcBean.nfcState | 1;
              Log.e("NfcOpenDataImpl", "NfcOpenDataImpl: this key is disable");
            }
          }
        }
      }
    }
    return nfcBean;
  }
}
