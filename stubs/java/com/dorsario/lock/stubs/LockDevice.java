/*
 * STAND-IN for a door lock, a device that cannot be had here. It drives Robolectric's Bluetooth
 * shadows: it advertises to running LE scans, offers the lock's GATT service (notify 2af0 with its
 * 2902 descriptor, write 2af1), or, as a classic lock, answers over the RFCOMM socket that
 * ShadowLockDevice hands out. It gathers a command up to its terminator, checks it with its own
 * cipher data as a lock does, and answers with an open reply built from that data, or "fails".
 */
package com.dorsario.lock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class LockDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final Map<String, LockDevice> LOCKS = new ConcurrentHashMap<>();
    private static final String END = "\u000b|}~";
    public final String mac;
    private final String cipher;
    private final BluetoothDevice device;
    private final List<String> commands = new ArrayList<>();
    private volatile boolean refusing;
    private volatile boolean running = true;

    /** A lock made from the 64-character cipher of its key; ble false makes a classic lock. */
    public LockDevice(String cipher, boolean ble) {
        this.cipher = cipher;
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            address.append(i == 0 ? "" : ":").append(cipher.substring(i, i + 2).toUpperCase());
        }
        mac = address.toString();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("Lock " + mac);
        shadowOf(device).setType(ble ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setGattConnectionInterceptor(ble ? this : null);
        LOCKS.put(mac, this);
        Thread advertiser = new Thread(this::advertise, "lock " + mac);
        advertiser.setDaemon(true);
        advertiser.start();
    }

    public static LockDevice find(String mac) {
        return LOCKS.get(mac);
    }

    /** Takes every lock out of the air. */
    public static void removeAll() {
        for (LockDevice lock : LOCKS.values()) {
            lock.running = false;
        }
        LOCKS.clear();
    }

    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** The commands the lock has received, as sent. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    private void advertise() {
        while (running) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, null, -58, SystemClock.elapsedRealtimeNanos()));
            }
            pause(200);
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid("18f0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("2af0"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("2af1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.write(value, 0, value.length);
                String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
                if (text.endsWith(END)) {
                    received.reset();
                    later(() -> {
                        byte[] reply = answer(text).getBytes(StandardCharsets.UTF_8);
                        for (int at = 0; at < reply.length; at += 20) {
                            byte[] part = new byte[Math.min(20, reply.length - at)];
                            System.arraycopy(reply, at, part, 0, part.length);
                            notify.setValue(part);
                            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
                        }
                    });
                }
                return super.setValue(value);
            }
        };
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        later(() -> shadowOf(gatt).notifyConnection(mac));
    }

    /** Serves one RFCOMM connection until the phone closes it. */
    void serve(BluetoothSocket socket) {
        Thread server = new Thread(() -> {
            InputStream in = shadowOf(socket).getOutputStreamSink();
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try {
                while (running && (received.size() == 0 || socket.isConnected())) {
                    if (in.available() > 0) {
                        received.write(in.read());
                        String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
                        if (text.endsWith(END)) {
                            received.reset();
                            out.write(answer(text).getBytes(StandardCharsets.UTF_8));
                            out.flush();
                        }
                    } else {
                        pause(10);
                    }
                }
            } catch (IOException e) {
                // the phone closed the socket
            }
        }, "lock socket " + mac);
        server.setDaemon(true);
        server.start();
    }

    /** Opens for a command made with this lock's pair address and password, as a lock checks it. */
    private synchronized String answer(String command) {
        commands.add(command);
        String password = cipher.substring(12, 18);
        String pair = cipher.substring(18, 42);
        String index = cipher.substring(42, 48);
        boolean valid;
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec((password + password + password.substring(0, 4)).getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] blocks = new byte[48];
            for (int i = 0; i < 48; i++) {
                blocks[i] = (byte) Integer.parseInt(command.substring(2 * i, 2 * i + 2), 16);
            }
            valid = new String(aes.doFinal(blocks), StandardCharsets.UTF_8).startsWith("0" + pair + password);
        } catch (Exception e) {
            valid = false;
        }
        if (refusing || !valid) {
            return "fails";
        }
        String chip = ("CHIP" + mac.replace(":", "") + "00000000");
        String category = Integer.toHexString(Integer.parseInt(cipher.substring(48, 50)));
        return chip + "5" + "01" + index.charAt(2) + category + pair + index.substring(3) + "PSUCC";
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static void later(Runnable action) {
        Thread thread = new Thread(() -> {
            pause(30);
            action.run();
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
