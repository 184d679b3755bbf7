/*
 * Exercises the SDK's network-backed jobs against the cloud reached through Phone.cloud: the
 * licence check, login and key sync, AuthId storage tied to the product key, request signing, the
 * prioritized thread pool, key deletion, sharing and remote opening. setUp calls Phone.start
 * before each test, and most tests then go through Phone.initBehindLicence and Phone.login before
 * calling the SDK. Asynchronous answers land in an Outcome, and the test blocks in Outcome.await
 * until one is set. Tests that stop Phone.cloud do it last, because every request after that fails
 * with -1.
 */
package com.dorsario.lock.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dorsario.lock.Phone;
import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.key.FetchDataCallBack;
import com.dorsario.lock.sdk.key.KeyRemoteOpener;
import com.dorsario.lock.sdk.key.bean.KeyBean;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.key.bean.TslOneTimeAuthorizeResponse;
import com.dorsario.lock.sdk.thread.ThreadPoolManager;
import com.dorsario.lock.sdk.util.ApiRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = Phone.start();
    }

    /** Collects one callback's outcome. */
    static class Outcome<T> implements FetchDataCallBack<T>, OpenDoorCallBack {
        /**
         * Null means no answer yet; each callback overwrites it, failures store the Integer code,
         * and a success with null data is stored as "ok" so that await can tell it apart from no
         * answer.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override public void onSuccess(T data) { result.set(data == null ? "ok" : data); }
        @Override public void onFailed(int code, String message) { result.set(code); }
        @Override public void onSuccess() { result.set("ok"); }
        @Override public void onFail(int code, String message) { result.set(code); }

        /**
         * Polls through Phone.await until some callback has set a result, then returns that value.
         */
        Object await() throws Exception {
            Phone.await(() -> result.get() != null);
            return result.get();
        }
    }

    @Test
    public void withoutThePassedLicenceEveryGuardedCallIsRefused() throws Exception {
        TerminusOpenSDK sdk = TerminusOpenSDK.getInstance(app);
        // Calls init directly, without initBehindLicence, and waits until the cloud has received
        // the CheckProductKey request, so login runs after the check and throws with the asserted
        // message.
        sdk.init(true, false);
        Phone.await(() -> Phone.cloud.requests().contains("/OpenApi/Authorization/CheckProductKey"));
        try {
            sdk.login(Phone.ALICE);
            fail();
        } catch (TerminusCheckException e) {
            assertEquals("AppKey is not available", e.getMessage());
        }
    }

    @Test
    public void loginSyncsTheKeysAndLogoutEndsTheSession() throws Exception {
        TerminusOpenSDK sdk = Phone.initBehindLicence("");
        List<TerminusOpenAuthBean> heard = new ArrayList<>();
        // The listener adds every key it is handed, so a size of 2 matches the two keys that login
        // returned.
        sdk.addKeysChangedListener(heard::addAll);
        assertEquals(2, Phone.login(sdk, Phone.ALICE).size());
        assertEquals(2, heard.size());
        Outcome<ArrayList<TerminusOpenAuthBean>> synced = new Outcome<>();
        sdk.fetchKeys(synced);
        assertEquals(2, ((List<?>) synced.await()).size());
        List<TerminusOpenAuthBean> keys = sdk.getAllKeys();
        assertEquals(2, keys.size());
        assertEquals("auth-front", Phone.key(keys, "auth-front").mAuthInfo.AuthId);
        assertTrue(sdk.isLoggedIn());
        sdk.logout();
        assertFalse(sdk.isLoggedIn());

        Outcome<ArrayList<TerminusOpenAuthBean>> refused = new Outcome<>();
        sdk.login("token-nobody");
        sdk.fetchKeys(refused);
        assertEquals(-2, refused.await());
        Phone.cloud.stop();
        Outcome<ArrayList<TerminusOpenAuthBean>> offline = new Outcome<>();
        sdk.fetchKeys(offline);
        assertEquals(-1, offline.await());
    }

    @Test
    public void storedAuthIdsNeedTheProductKeyTheyWereStoredUnder() throws Exception {
        TerminusOpenSDK sdk = Phone.initBehindLicence("");
        Phone.login(sdk, Phone.ALICE);
        // Switching to another product key makes the stored AuthId read back as null, so an AuthId
        // is readable only under the key it was stored with.
        sdk.setAppKey("another-product-key");
        assertNull(sdk.getAllKeys().get(0).mAuthInfo.AuthId);
        // With this 42-character product key, storing the fetched keys fails: fetchKeys answers -1
        // and the key list ends up empty.
        sdk.setAppKey("a-product-key-too-long-for-an-aes-key-0123");
        Outcome<ArrayList<TerminusOpenAuthBean>> unstorable = new Outcome<>();
        sdk.fetchKeys(unstorable);
        assertEquals(-1, unstorable.await());
        assertTrue(sdk.getAllKeys().isEmpty());
    }

    @Test
    public void eachRequestSignsWithItsOwnKeyAndQueuedTasksRunByPriority() throws Exception {
        Phone.initBehindLicence("");
        // The second request is built before the first one posts, and the post must still get
        // ErrorCode 0, so building another request does not disturb the first.
        ApiRequest sync = new ApiRequest("/OpenApi/Authorization/GetUserAuth", true);
        new ApiRequest("/v0/Lock/RemoteOpen", false);
        assertTrue(sync.post(app, Collections.singletonMap("AccessToken", Phone.ALICE)).contains("\"ErrorCode\":0"));

        ThreadPoolManager pool = ThreadPoolManager.getInstance();
        // Fills every worker with a task at priority 5 that blocks on the semaphore, and waits
        // until all have started so the next two tasks must queue; the count (4 on 8 processors, 8
        // on 16) is the pool size the test relies on.
        int threads = Math.max(4, Runtime.getRuntime().availableProcessors() / 2);
        Semaphore permits = new Semaphore(0);
        CountDownLatch started = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            pool.submitPrioritized(() -> {
                started.countDown();
                permits.acquireUninterruptibly();
            }, 5);
        }
        started.await();
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        // Queues priority 9 before priority 1; a single permit frees one worker, which takes
        // priority 1 first, so a lower number runs sooner.
        pool.submitPrioritized(() -> order.add(9), 9);
        pool.submitPrioritized(() -> order.add(1), 1);
        permits.release();
        Phone.await(() -> !order.isEmpty());
        // Releases the remaining permits so that no worker stays blocked after the test.
        permits.release(threads);
        assertEquals(1, (int) order.get(0));
    }

    @Test
    public void deleteKeyRemovesThatKeyOnly() throws Exception {
        TerminusOpenSDK sdk = Phone.initBehindLicence("");
        List<TerminusOpenAuthBean> keys = Phone.login(sdk, Phone.ALICE);
        sdk.deleteKey(Phone.key(keys, "auth-front"));
        List<TerminusOpenAuthBean> left = sdk.getAllKeys();
        assertEquals(1, left.size());
        assertEquals("auth-garage", left.get(0).mAuthInfo.AuthId);
    }

    @Test
    public void sharingHandsOutPasswordsAndKeys() throws Exception {
        TerminusOpenSDK sdk = Phone.initBehindLicence("");
        TerminusOpenAuthBean front = Phone.key(Phone.login(sdk, Phone.ALICE), "auth-front");
        Outcome<TslOneTimeAuthorizeResponse> once = new Outcome<>();
        // A one-off share answers with a six-digit password and the lock MAC written without
        // colons.
        sdk.shareOneOffWithKey(front, once);
        TslOneTimeAuthorizeResponse password = (TslOneTimeAuthorizeResponse) once.await();
        assertTrue(password.Password.matches("\\d{6}"));
        assertEquals("A1B2C3D4E5F6", password.Mac);

        Outcome<String> window = new Outcome<>();
        sdk.shareTimeQuantumWithKey(front, "13800000002", 1000, 2000, window);
        window.await();
        Outcome<String> forever = new Outcome<>();
        sdk.sharePerpetualWithKey(front, "13800000002", forever);
        forever.await();
        // An end equal to its start and an empty phone number must both throw before any request
        // is sent; the unchanged request count proves nothing reached the cloud.
        for (Runnable refused : new Runnable[]{
                () -> share(sdk, front, "13800000002", 2000, 2000),
                () -> share(sdk, front, "", 1000, 2000)}) {
            int before = Phone.cloud.requests().size();
            refused.run();
            assertEquals(before, Phone.cloud.requests().size());
        }

        // BOB's keys are the two shares, with AuthIds built from the source AuthId, the phone
        // number and a 0 or 1 in share order; the window share has TimeLimit 1 and end 2000, the
        // perpetual one TimeLimit 0 and IsSecond 1.
        List<TerminusOpenAuthBean> bobs = Phone.login(sdk, Phone.BOB);
        assertEquals(2, bobs.size());
        TerminusOpenAuthBean windowKey = Phone.key(bobs, "auth-front-13800000002-0");
        assertEquals(1, windowKey.mAuthInfo.TimeLimit);
        assertEquals(2000, windowKey.mAuthInfo.Time.get(0).EndTime);
        TerminusOpenAuthBean foreverKey = Phone.key(bobs, "auth-front-13800000002-1");
        assertEquals(0, foreverKey.mAuthInfo.TimeLimit);
        assertEquals(1, foreverKey.mAuthInfo.IsSecond);
    }

    private static void share(TerminusOpenSDK sdk, TerminusOpenAuthBean key, String phone, long start, long end) {
        try {
            sdk.shareTimeQuantumWithKey(key, phone, start, end, new Outcome<>());
            fail();
        } catch (TerminusCheckException expected) {
            // refused before any request
        }
    }

    @Test
    public void remoteOpenNeedsTheRemoteBit() throws Exception {
        TerminusOpenSDK sdk = Phone.initBehindLicence("");
        List<TerminusOpenAuthBean> keys = Phone.login(sdk, Phone.ALICE);
        Outcome<Object> front = new Outcome<>();
        // The front key opens remotely, while the garage key is refused with -4.
        sdk.openDoor(Phone.key(keys, "auth-front"), TslConstants.RemoteControlCmd.CMD_OPEN_REMOTE, null, front);
        assertEquals("ok", front.await());
        assertTrue(Phone.key(keys, "auth-front").mDeviceInfo.isSupportNfcOpen());
        assertFalse(Phone.key(keys, "auth-front").mDeviceInfo.isSupportXinDun());
        Outcome<Object> garage = new Outcome<>();
        sdk.openDoor(Phone.key(keys, "auth-garage"), TslConstants.RemoteControlCmd.CMD_OPEN_REMOTE, null, garage);
        assertEquals(-4, garage.await());
    }

    @Test
    public void keyRemoteOpenerOpensAHeldLock() throws Exception {
        TerminusOpenSDK sdk = Phone.initBehindLicence("");
        Phone.login(sdk, Phone.ALICE);
        // The MAC is given with colons; a lock the cloud knows answers "opened", an unknown MAC
        // gives -3, and with the cloud stopped the call gives -1.
        KeyBean bean = new KeyBean();
        bean.mac = "A1:B2:C3:D4:E5:F6";
        Outcome<String> opened = new Outcome<>();
        KeyRemoteOpener.remoteOpen(app, bean, 7, opened);
        assertEquals("opened", opened.await());
        Outcome<String> refused = new Outcome<>();
        bean.mac = "00:11:22:33:44:55";
        KeyRemoteOpener.remoteOpen(app, bean, 7, refused);
        assertEquals(-3, refused.await());
        Phone.cloud.stop();
        Outcome<String> offline = new Outcome<>();
        KeyRemoteOpener.remoteOpen(app, bean, 7, offline);
        assertEquals(-1, offline.await());
    }
}
