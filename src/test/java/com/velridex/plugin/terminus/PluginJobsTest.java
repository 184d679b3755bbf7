/*
 * Runs the Cordova plug-in TerminusSdk through CordovaHost: exec sends an action with its JSON
 * arguments as JavaScript would and returns a callback id, and answer waits for the first reply,
 * which is rendered as status plus JSON message. Before each test, Phone.start runs and the SDK is
 * set up behind the licence with no extra services. Locks are made present with LockDevice, as in
 * the SDK tests.
 */
package com.velridex.plugin.terminus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsario.lock.Phone;
import com.dorsario.lock.sdk.TerminusOpenSDK;
import com.dorsario.lock.stubs.CordovaHost;
import com.dorsario.lock.stubs.LockDevice;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * The cipher for the lock that then shows up in scans as A1:B2:C3:D4:E5:F6.
     */
    private static final String FRONT = "a1b2c3d4e5f66543210123456789ABCDEF012345670001021200000000000000";
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost(Phone.start());
        Phone.initBehindLicence("");
    }

    /** The first answer to the call, once there is one. */
    private String answer(String callbackId) throws Exception {
        Phone.await(() -> !host.answers(callbackId).isEmpty());
        return host.answers(callbackId).get(0);
    }

    @Test
    public void shareTextAndUnknownActions() throws Exception {
        assertEquals("OK \"success\"", answer(host.exec("shareText", "[]")));
        // Calling execute directly with an unknown action returns false and errors "Not Method..."
        // on that callback.
        TerminusSdk plugin = (TerminusSdk) host.webView.getPluginManager().getPlugin(CordovaHost.SERVICE);
        assertFalse(plugin.execute("fly", new CordovaArgs(new JSONArray()), new CallbackContext("js-1", host.webView)));
        assertEquals("ERROR \"Not Method...\"", host.answers("js-1").get(0));
    }

    @Test
    public void loginAndIsLoggedIn() throws Exception {
        // isLoggedIn errors before any login; login answers OK for an unknown token as well as for
        // ALICE.
        assertEquals("ERROR \"Not Login...\"", answer(host.exec("isLoggedIn", "[]")));
        assertEquals("OK \"OK\"", answer(host.exec("login", "[{\"accessToken\":\"token-nobody\"}]")));
        assertEquals("OK \"OK\"", answer(host.exec("login", "[{\"accessToken\":\"" + Phone.ALICE + "\"}]")));
        assertEquals("OK \"OK\"", answer(host.exec("isLoggedIn", "[]")));
    }

    @Test
    public void scanActions() throws Exception {
        // With no lock present, scan errors, yet isScanning answers OK right after, so scanning is
        // still on.
        assertEquals("ERROR \"未发现设备\"", answer(host.exec("scan", "[]")));
        assertEquals("OK \"OK\"", answer(host.exec("isScanning", "[]")));
        new LockDevice(FRONT, true);
        Phone.await(() -> {
            List<String> devices = host.answers(host.exec("getScanDevices", "[]"));
            return !devices.isEmpty() && devices.get(0).equals("OK {\"scanDevices\":[\"A1:B2:C3:D4:E5:F6\"]}");
        });
        // Once the lock is listed, scan answers its MAC and isScanning errors afterwards, so that
        // scan ended scanning.
        assertEquals("OK \"A1:B2:C3:D4:E5:F6\"", answer(host.exec("scan", "[]")));
        assertEquals("ERROR \"is not Scanning\"", answer(host.exec("isScanning", "[]")));
        assertEquals("OK \"OK\"", answer(host.exec("startScan", "[]")));
        assertEquals("OK \"OK\"", answer(host.exec("stopScan", "[]")));
    }

    @Test
    public void openDoorOpensAHeldLockOnly() throws Exception {
        new LockDevice(FRONT, true);
        // Login gets an empty mac; the test waits for both keys before openDoor, and an isLoggedIn
        // call made while the open is running does not disturb its answer.
        String args = "[{\"accessToken\":\"" + Phone.ALICE + "\",\"mac\":\"%s\"}]";
        answer(host.exec("login", String.format(args, "")));
        TerminusOpenSDK sdk = TerminusOpenSDK.getInstance(host.webView.getContext());
        Phone.await(() -> sdk.getAllKeys().size() == 2);
        String door = host.exec("openDoor", String.format(args, "A1:B2:C3:D4:E5:F6"));
        assertEquals("OK \"OK\"", answer(host.exec("isLoggedIn", "[]")));
        assertEquals("OK \"OK\"", answer(door));
        // A MAC with no key errors, and the held lock received exactly one command from the first
        // open.
        assertEquals("ERROR \"没有获取用户钥匙\"", answer(host.exec("openDoor", String.format(args, "00:11:22:33:44:55"))));
        assertTrue(LockDevice.find("A1:B2:C3:D4:E5:F6").commands().size() == 1);
    }
}
