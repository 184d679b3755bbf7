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
    NfcBean state = null;

    // Lookup uses the MAC without colons, the same form the log stores.
    TerminusOpenAuthBean mOpenAuth = lockDatabase.queryOpenAuthByMac(mac.replace(":", ""));
    if (mOpenAuth != null) {
      int NumLimitFlag = mOpenAuth.mAuthInfo.NumberLimit;
      int TimeLimitFlag = mOpenAuth.mAuthInfo.TimeLimit;

      // NumberLimit 1 with TimeLimit 0 produces no state, so null is returned just as when no auth
      // is found.
      if (NumLimitFlag == 1 && TimeLimitFlag == 0) {
      } else {
        state = new NfcBean();
        TerminusCipherToKeyEntity en = Utils.parseCipher(mOpenAuth.mDeviceInfo.Cipher);
        state.password  = en.getPassword();
        state.uuid  = en.getPairAddress();
        state.index = en.getAddressIndex();
        state.type = mOpenAuth.mDeviceInfo.Type;
        state.cipher = mOpenAuth.mDeviceInfo.Cipher;
        if (mOpenAuth.mDeviceInfo.Type == TslConstants.USER_LIFT_IN
            || mOpenAuth.mDeviceInfo.Type == TslConstants.USER_LIFT_OUT) {
          state.floor  = en.getPairAddress();
        }
        // 识别次数 和识别时间 同时存在
        if (TimeLimitFlag == 1) {
          long currentTime = System.currentTimeMillis() / 1000;
          int AuthCheckErrorCode = 0;
          AuthCheckErrorCode = TslOpenHelper.checkAuthTime(mOpenAuth, currentTime);
          if (AuthCheckErrorCode != 0) {
            if (AuthCheckErrorCode == TslConstants.TSL_ERROR_KEY_NOT_IN_TIME) {
              // Each check result sets its own bit: -1 gives 1, not in time gives 2, over time
              // gives 4. Bits are ORed in, so earlier bits stay set.
              state.nfcState = state.nfcState | 2;
              Log.e("NfcOpenDataImpl", "NfcOpenDataImpl: this key is overdue");
            }
            if (AuthCheckErrorCode == TslConstants.TSL_ERROR_KEY_OVER_TIME) {
              state.nfcState = state.nfcState | 4;
              Log.e("NfcOpenDataImpl", "NfcOpenDataImpl: this key is expire");
            }
            if (AuthCheckErrorCode == -1) {
              state.nfcState = state.nfcState | 1;
              Log.e("NfcOpenDataImpl", "NfcOpenDataImpl: this key is disable");
            }
          }
        }
      }
    }
    return state;
  }
}
