/*
 * Holds global SDK settings and a singleton that turns a cipher and user id into a command and
 * routes it to a connector per lock address. An existing connector for the same address is reused
 * through sendOnConnection; otherwise a new GATT or socket connector is created and connected.
 */
package com.dorsario.lock.library;

import android.content.Context;

import com.dorsario.lock.library.command.SecretCommand;
import com.dorsario.lock.library.response.OpenLockBasicResponse;
import com.dorsario.lock.library.util.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AppConfig {
    private final Context mContext;
    /**
     * Set by the first init call so that later calls cannot change the flags.
     */
    private static boolean INIT = false;
    private static boolean DEBUG_LOG = true;
    private static boolean ONLINE_SERVER = false; //正式环境开关

    /**
     * Two threads shared by the BLE callbacks for delays and timeouts.
     */
    static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private AppConfig(Context context) {
        // Keeps the application context so that an Activity passed in is not held by the
        // singleton.
        mContext = context.getApplicationContext();
    }

    private static AppConfig instance;

    public static AppConfig getInstance(Context context) {
        // Double-checked creation: only the first context is used, and later ones are ignored.
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * @param debugable  开启debug模式
     * @param onlineable 是否线上环境
     */
    public void init(boolean debugable, boolean onlineable) {
        if (!INIT) {
            INIT = true;
            DEBUG_LOG = debugable;
            ONLINE_SERVER = onlineable;
        }
    }

    public static boolean DEBUG_LOG() {
        return DEBUG_LOG;
    }

    public static boolean ONLINE_SERVER() {
        return ONLINE_SERVER;
    }

    private LockConnector connectDevice(LockCommand command, Response response, LockOpenCallBack callBack) {
        String macAddress = command.getLockMacAddress();
        LockConnector lockConnector;
        // Devices that Utils reports as known go through GATT, all others through a socket
        // connector; both branches first look for a live connector with the same address.
        if (Utils.isBleDevice(mContext, macAddress)) {
            lockConnector = LockConnector.findByAddress(macAddress);
            if (lockConnector != null && macAddress.equals(lockConnector.getAddress())) {
                lockConnector.sendOnConnection(command, response, callBack);
            } else {
                lockConnector = new GattConnector(mContext, command, response, callBack);
                lockConnector.connect();
            }
        } else {
            lockConnector = LockConnector.findByAddress(macAddress);
            if (lockConnector != null && macAddress.equals(lockConnector.getAddress())) {
                lockConnector.sendOnConnection(command, response, callBack);
            } else {
                lockConnector = new SocketConnector(mContext, command, response, callBack);
                lockConnector.connect();
            }
        }
        return lockConnector;
    }

    public void connect(String cipher, String userId, LockOpenCallBack callBack) {
        // Any exception while building the command or response is reported to the callback as
        // ERROR_REMOTE_PASSWORD_FORMAT, and no connection is attempted.
        try {
            SecretCommand command = new SecretCommand(cipher, Utils.buildDeviceId(mContext, userId, null, 1));
            OpenLockBasicResponse basicResponse = new OpenLockBasicResponse(command.getLockMacAddress());
            connectDevice(command, basicResponse, callBack);
        } catch (Exception e) {
            callBack.onError(Response.ERROR_REMOTE_PASSWORD_FORMAT);
        }
    }

    public boolean isConnected(String macAddress) {
        LockConnector connector = LockConnector.findByAddress(macAddress);
        // False when no connector is registered for the address.
        return connector != null && connector.isConnecting();
    }

    public void disconnect(String macAddress) {
        // A null address or an unknown one does nothing.
        if (macAddress != null) {
            LockConnector connector = LockConnector.findByAddress(macAddress);
            if (connector != null) {
                connector.cancel();
            }
        }
    }
}
