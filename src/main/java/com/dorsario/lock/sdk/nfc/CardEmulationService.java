/*
 * Android host card emulation entry point: the NfcCardManager singleton answers each reader
 * command, and leaving the field closes that singleton's current unlock session.
 */
package com.dorsario.lock.sdk.nfc;

import android.annotation.TargetApi;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CardEmulationService extends HostApduService {
    @Override
    public byte[] processCommandApdu(byte[] bytes, Bundle bundle) {
        return NfcCardManager.getInstance().handleApdu(bytes);
    }
    @Override
    public void onDeactivated(int reason) { // 离开感应区则会调用该方法
        NfcCardManager.getInstance().finishSession(this,reason);
    }
}
