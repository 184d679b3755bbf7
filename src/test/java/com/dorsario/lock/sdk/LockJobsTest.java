/*
 * Drives Bluetooth opening end to end: before each test CAROL logs in behind the licence, and a
 * test makes a lock present by creating a LockDevice from a key's Cipher, either over GATT or as a
 * classic socket lock. openDoor answers land in Answers, whose only() also fails when a second
 * answer arrives, so double answers are caught as well as wrong ones. The tests cover scanning,
 * the open log upload, refusing and absent locks, auth types, the checked open with its timeout,
 * and ending an open through cancelOpenDoor or unlockByCipher.
 */
package com.dorsario.lock.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorsario.lock.Phone;
import com.dorsario.lock.library.scan.ScanDevice;
import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.key.bean.KeyBean;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.prefs.SdkPreferences;
import com.dorsario.lock.stubs.LockDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    private TerminusOpenSDK sdk;
    private List<TerminusOpenAuthBean> keys;

    /** Every answer an open gets, in order. */
    static class Answers implements OpenDoorCallBack {
        /**
         * Synchronized because the SDK may call back from other threads while the test reads the
         * list.
         */
        final List<Object> all = new ArrayList<>();

        @Override public synchronized void onSuccess() { all.add("ok"); }
        @Override public synchronized void onFail(int code, String message) { all.add(code); }

        synchronized List<Object> get() { return new ArrayList<>(all); }

        /** The first answer, after a pause that would let a second one arrive. */
        Object only() throws Exception {
            // Waits for the first answer and sleeps 1.5 s so that a late second answer would show,
            // then asserts exactly one and prints all of them on failure.
            Phone.await(() -> !get().isEmpty());
            Thread.sleep(1500);
            Phone.await(() -> true);
            assertEquals(get().toString(), 1, get().size());
            return get().get(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        Phone.start();
        sdk = Phone.initBehindLicence("");
        // Every test opens with CAROL's keys, picked by AuthId through key().
        keys = Phone.login(sdk, Phone.CAROL);
    }

    private TerminusOpenAuthBean key(String authId) {
        return Phone.key(keys, authId);
    }

    /**
     * A lock exists only once this is called with the key's Cipher; true makes a GATT lock and
     * false a classic socket lock.
     */
    private static LockDevice lock(TerminusOpenAuthBean key, boolean ble) {
        return new LockDevice(key.mDeviceInfo.Cipher, ble);
    }

    @Test
    public void scanListsTheLockUntilItIsRemoved() throws Exception {
        LockDevice lock = lock(key("carol-front"), true);
        sdk.startScan();
        assertTrue(sdk.isScanning());
        // The scan lists the lock by MAC with rssi -58; removeTimeOutDevice drops it even after
        // the scan has stopped, and an empty address throws.
        Phone.await(() -> devices().toString().contains(lock.mac));
        assertTrue(devices().toString().contains("rssi=-58"));
        sdk.stopScan();
        assertFalse(sdk.isScanning());
        sdk.removeTimeOutDevice(lock.mac);
        assertFalse(devices().toString().contains(lock.mac));
        try {
            sdk.removeTimeOutDevice("");
            fail();
        } catch (TerminusCheckException expected) {
            assertEquals("address is empty", expected.getMessage());
        }
    }

    private List<ScanDevice> devices() {
        try {
            return sdk.getScanDevices();
        } catch (TerminusCheckException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensOverGattAndUploadsTheOpenLog() throws Exception {
        lock(key("carol-front"), true);
        Answers answers = new Answers();
        sdk.openDoor(key("carol-front"), answers);
        assertEquals("ok", answers.only());
        // The uploaded open log carries Result 2003, the MAC without colons and a LockCode built
        // from it.
        Phone.await(() -> Phone.cloud.uploadedLogs().toString().contains("\"Result\":2003"));
        assertTrue(Phone.cloud.uploadedLogs().toString().contains("\"LockMAC\":\"A1B2C3D4E5F6\""));
        assertTrue(Phone.cloud.uploadedLogs().toString().contains("\"LockCode\":\"CHIPA1B2C3D4E5F600000000\""));
    }

    @Test
    public void opensAClassicLockOverTheSocket() throws Exception {
        LockDevice lock = lock(key("carol-cellar"), false);
        Answers answers = new Answers();
        sdk.openDoor(key("carol-cellar"), answers);
        assertEquals("ok", answers.only());
        // The classic lock receives exactly one command for one open.
        assertEquals(1, lock.commands().size());
    }

    @Test
    public void aRefusingLockAndAnAbsentLockFail() throws Exception {
        // A refusing lock answers 4001 once; the garage key, with no lock created, answers 110003.
        lock(key("carol-front"), true).setRefusing(true);
        Answers refused = new Answers();
        sdk.openDoor(key("carol-front"), refused);
        assertEquals(4001, refused.only());
        Answers absent = new Answers();
        sdk.openDoor(key("carol-garage"), absent);
        assertEquals(110003, absent.only());
    }

    @Test
    public void authTypesDecideWhetherBluetoothMayOpen() throws Exception {
        Answers counted = new Answers();
        // A counted key is refused with not-support-bluetooth, and an expired key gets the same
        // code that checkAuthTime gives at the current time in seconds, which is over time.
        sdk.openDoor(key("carol-counted"), counted);
        assertEquals(TslConstants.TSL_ERROR_KEY_NOT_SUPPORT_BLUETOOTH, counted.only());
        Answers expired = new Answers();
        sdk.openDoor(key("carol-expired"), expired);
        assertEquals(TslOpenHelper.checkAuthTime(key("carol-expired"), System.currentTimeMillis() / 1000), expired.only());
        assertEquals(TslConstants.TSL_ERROR_KEY_OVER_TIME, expired.get().get(0));
        lock(key("carol-current"), true);
        Answers current = new Answers();
        sdk.openDoor(key("carol-current"), current);
        assertEquals("ok", current.only());
    }

    @Test
    public void checkedOpenRunsLocalAndRemoteOnce() throws Exception {
        lock(key("carol-front"), true);
        Answers both = new Answers();
        // A checked open takes a timeout in milliseconds; a success and a refusal each answer
        // exactly once.
        sdk.openDoor(key("carol-front"), true, 5000, both);
        assertEquals("ok", both.only());

        lock(key("carol-garage"), true).setRefusing(true);
        Answers failed = new Answers();
        sdk.openDoor(key("carol-garage"), true, 5000, failed);
        assertEquals(4001, failed.only());

        // The cellar lock is absent, so the 1 s checked open answers 110003; when the lock then
        // appears during a scan, no second answer comes within 5 s.
        Answers unseen = new Answers();
        sdk.openDoor(key("carol-cellar"), true, 1000, unseen);
        assertEquals(110003, unseen.only());
        lock(key("carol-cellar"), true);
        sdk.startScan();
        long until = System.currentTimeMillis() + 5000;
        Phone.await(() -> unseen.get().size() > 1 || System.currentTimeMillis() > until);
        assertEquals(1, unseen.get().size());
        sdk.stopScan();

        // Two checked opens in a row: the main looper is idled past the first timeout before the
        // lock appears, and the later open still answers "ok" exactly once.
        Answers replaced = new Answers();
        sdk.openDoor(key("carol-expired"), true, 1000, replaced);
        Answers latest = new Answers();
        sdk.openDoor(key("carol-current"), true, 5000, latest);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        lock(key("carol-current"), true);
        assertEquals("ok", latest.only());
    }

    @Test
    public void aLicenceLostBeforeTheCheckedOpenFailsIt() throws Exception {
        Answers revoked = new Answers();
        sdk.openDoor(key("carol-front"), true, 5000, revoked);
        // The licence is revoked after the checked open starts but before its lock appears, and
        // the open fails with -1, so the licence is checked again when the device is found.
        SdkPreferences.setCheckJson(RuntimeEnvironment.getApplication(), "{\"AppKey\":{\"IsAvailable\":false}}");
        lock(key("carol-front"), true);
        assertEquals(-1, revoked.only());

        // Calls onDeviceFound directly with null while the licence is still revoked; the second
        // answer on the same Answers is also -1.
        TerminusSDK.CheckedOpenCallBack check = new TerminusSDK.CheckedOpenCallBack();
        check.sdk = TerminusSDK.getInstance(RuntimeEnvironment.getApplication());
        check.bean = new KeyBean();
        check.bean.IsLimitOpen = -1;
        check.doorCallBack = revoked;
        check.onDeviceFound(null);
        assertEquals(-1, revoked.get().get(1));
    }

    @Test
    public void cancelEndsAnOpenWithoutAnswer() throws Throwable {
        endsAnOpenWithoutAnswer(() -> sdk.cancelOpenDoor(key("carol-front")));
    }

    @Test
    public void terminusSdkUnlockByCipherEndsAnOpenWithoutAnswer() throws Throwable {
        TerminusSDK terminus = TerminusSDK.getInstance(RuntimeEnvironment.getApplication());
        terminus.init(true, false);
        KeyBean bean = new KeyBean();
        bean.cipher = key("carol-front").mDeviceInfo.Cipher;
        endsAnOpenWithoutAnswer(() -> terminus.unlockByCipher(bean));
        bean.cipher = "";
        // An empty cipher throws before any open starts.
        assertEquals("cipher is empty", assertThrows(TerminusCheckException.class, () -> terminus.unlockByCipher(bean)).getMessage());
    }

    /** Starts an open to the absent front door lock, ends it, then lets the lock appear. */
    private void endsAnOpenWithoutAnswer(ThrowingRunnable end) throws Throwable {
        // The open targets the absent front lock, so it is still running when end is called; after
        // the lock appears and 3 s pass, no answer must have arrived.
        Answers answers = new Answers();
        sdk.openDoor(key("carol-front"), answers);
        assertTrue(sdk.isOpening(key("carol-front")));
        end.run();
        assertFalse(sdk.isOpening(key("carol-front")));
        lock(key("carol-front"), true);
        Thread.sleep(3000);
        Phone.await(() -> true);
        assertTrue(answers.get().isEmpty());
    }
}
