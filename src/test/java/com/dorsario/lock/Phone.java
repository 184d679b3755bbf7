package com.dorsario.lock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorsario.lock.library.LockConnector;
import com.dorsario.lock.sdk.TerminusOpenSDK;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;
import com.dorsario.lock.sdk.prefs.SdkPreferences;
import com.dorsario.lock.stubs.CloudServer;
import com.dorsario.lock.stubs.LockDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone the SDK runs on under Robolectric: Bluetooth on, the host app's product key in its
 * manifest, the cloud stand-in, and the SDK's process-wide singletons dropped so that each test
 * starts as a fresh process would.
 */
public final class Phone {
    private static final String[][] SINGLETONS = {
            {"com.dorsario.lock.library.keydb.LockKeyDao", "instance"},
            {"com.dorsario.lock.library.keydb.KeyReportDb", "instance"},
            {"com.dorsario.lock.library.AppConfig", "instance"},
            {"com.dorsario.lock.library.AppConfig", "INIT"},
            {"com.dorsario.lock.library.DeviceInfoUtil", "prefs"},
            {"com.dorsario.lock.library.scan.BleScanManager", "instance"},
            {"com.dorsario.lock.library.report.ReportManager", "instance"},
            {"com.dorsario.lock.sdk.TslConfig", "instance"},
            {"com.dorsario.lock.sdk.TerminusOpenSDK", "sInstance"},
            {"com.dorsario.lock.sdk.TerminusOpenSDK", "INIT"},
            {"com.dorsario.lock.sdk.TerminusSDK", "sInstance"},
            {"com.dorsario.lock.sdk.TerminusSDK", "INIT"},
            {"com.dorsario.lock.sdk.check.AuthCheckManager", "instance"},
            {"com.dorsario.lock.sdk.db.LockDatabase", "mKeysDB"},
            {"com.dorsario.lock.sdk.prefs.SdkPreferences", "prefs"},
            {"com.dorsario.lock.sdk.key.KeyAuthorizer", "sInstance"},
    };
    public static final String ALICE = "token-alice";
    public static final String BOB = "token-bob";
    public static final String CAROL = "token-carol";
    public static CloudServer cloud;

    public static Application start() throws Exception {
        LockDevice.removeAll();
        Field connectors = Class.forName("com.dorsario.lock.library.LockConnector").getDeclaredField("connectionsByMac");
        connectors.setAccessible(true);
        for (Object connector : ((Map<?, ?>) connectors.get(null)).values()) {
            ((LockConnector) connector).cancel();
        }
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:00:01");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("TERMINUS_PRODCUTKEY", "host-app-product-key");
        if (cloud != null) {
            cloud.stop();
        }
        cloud = new CloudServer(new File("stubs/cloud-users.json")).start();
        System.setProperty("terminus.api.url", cloud.url());
        return app;
    }

    /** init, then the passing licence check result that only test code writes. */
    public static TerminusOpenSDK initBehindLicence(String services) {
        Application app = RuntimeEnvironment.getApplication();
        TerminusOpenSDK sdk = TerminusOpenSDK.getInstance(app);
        sdk.init(true, false);
        SdkPreferences.setCheckJson(app, "{\"AppKey\":{\"IsAvailable\":true},\"Services\":[" + services + "]}");
        return sdk;
    }

    /** Logs in and waits for the one key sync that login starts. */
    public static List<TerminusOpenAuthBean> login(TerminusOpenSDK sdk, String token) throws Exception {
        AtomicBoolean synced = new AtomicBoolean();
        sdk.addKeysChangedListener(keys -> synced.set(true));
        sdk.login(token);
        await(synced::get);
        return sdk.getAllKeys();
    }

    /** The key with that AuthId. */
    public static TerminusOpenAuthBean key(List<TerminusOpenAuthBean> keys, String authId) {
        for (TerminusOpenAuthBean key : keys) {
            if (key.mAuthInfo.AuthId.equals(authId)) {
                return key;
            }
        }
        throw new AssertionError(authId);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
