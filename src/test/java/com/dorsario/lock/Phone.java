package com.dorsario.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Field;

/**
 * The phone the SDK runs on under Robolectric: Bluetooth on, and the SDK's process-wide singletons
 * dropped so that each test starts as a fresh process would.
 */
public final class Phone {
    private static final String[][] SINGLETONS = {
            {"com.dorsario.lock.library.keydb.LockKeyDao", "instance"},
            {"com.dorsario.lock.library.keydb.KeyReportDb", "instance"},
    };

    public static void start() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:00:01");
    }
}
