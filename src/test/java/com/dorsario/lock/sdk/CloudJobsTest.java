package com.dorsario.lock.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.ArrayList;
import java.util.List;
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
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override public void onSuccess(T data) { result.set(data == null ? "ok" : data); }
        @Override public void onFailed(int code, String message) { result.set(code); }
        @Override public void onSuccess() { result.set("ok"); }
        @Override public void onFail(int code, String message) { result.set(code); }

        Object await() throws Exception {
            Phone.await(() -> result.get() != null);
            return result.get();
        }
    }

    @Test
    public void withoutThePassedLicenceEveryGuardedCallIsRefused() throws Exception {
        TerminusOpenSDK sdk = TerminusOpenSDK.getInstance(app);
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
        for (Runnable refused : new Runnable[]{
                () -> share(sdk, front, "13800000002", 2000, 2000),
                () -> share(sdk, front, "", 1000, 2000)}) {
            int before = Phone.cloud.requests().size();
            refused.run();
            assertEquals(before, Phone.cloud.requests().size());
        }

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
        sdk.openDoor(Phone.key(keys, "auth-front"), TslConstants.RemoteControlCmd.CMD_OPEN_REMOTE, null, front);
        assertEquals("ok", front.await());
        Outcome<Object> garage = new Outcome<>();
        sdk.openDoor(Phone.key(keys, "auth-garage"), TslConstants.RemoteControlCmd.CMD_OPEN_REMOTE, null, garage);
        assertEquals(-4, garage.await());
    }

    @Test
    public void keyRemoteOpenerOpensAHeldLock() throws Exception {
        TerminusOpenSDK sdk = Phone.initBehindLicence("");
        Phone.login(sdk, Phone.ALICE);
        KeyBean bean = new KeyBean();
        bean.mac = "A1:B2:C3:D4:E5:F6";
        Outcome<String> opened = new Outcome<>();
        KeyRemoteOpener.remoteOpen(app, bean, 7, opened);
        assertEquals("opened", opened.await());
        Outcome<String> refused = new Outcome<>();
        bean.mac = "00:11:22:33:44:55";
        KeyRemoteOpener.remoteOpen(app, bean, 7, refused);
        assertEquals(-3, refused.await());
    }
}
