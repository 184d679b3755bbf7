package com.velridex.plugin.terminus;

import com.dorsario.lock.Phone;
import com.dorsario.lock.stubs.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the plug-in loaded by the Cordova framework on a phone under Robolectric,
 * with the cloud stand-in, every action called as JavaScript calls it and every answer printed.
 * The licence check refuses as it does for a user, so the guarded actions answer
 * "AppKey is not available". Not part of the test suite (no Test suffix); run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {
    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost(Phone.start());
        String account = "[{\"accessToken\":\"" + Phone.ALICE + "\",\"mac\":\"A1:B2:C3:D4:E5:F6\"}]";
        String[][] calls = {{"shareText", "[]"}, {"isLoggedIn", "[]"}, {"login", account},
                {"startScan", "[]"}, {"isScanning", "[]"}, {"getScanDevices", "[]"}, {"scan", "[]"},
                {"stopScan", "[]"}, {"openDoor", account}, {"unknownAction", "[]"}};
        for (String[] call : calls) {
            String id = host.exec(call[0], call[1]);
            Phone.await(() -> !host.answers(id).isEmpty());
        }
    }
}
