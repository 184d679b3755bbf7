/*
 * Runs one lock command over Bluetooth LE. It checks the command and fills in its keys, scans
 * until the lock's address has been seen recently, then hands off to the subclass hooks doConnect,
 * sendCommand and disconnect. A static map keyed by lock address holds the live connector, so
 * findByAddress and sendOnConnection can send more commands on the same link. A watchdog thread
 * polls the volatile flags and lastActivityTime and tears the link down on timeout. Transport
 * results come back through connectCallback, which updates the key database, posts the result to
 * the user's callback on the main thread and queues a log entry.
 */
package com.dorsario.lock.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.dorsario.lock.library.command.BluetoothCommand;
import com.dorsario.lock.library.command.ExtendedCommand;
import com.dorsario.lock.library.command.NameCommand;
import com.dorsario.lock.library.command.PasswordCommand;
import com.dorsario.lock.library.command.SessionCommand;
import com.dorsario.lock.library.command.SignCommand;
import com.dorsario.lock.library.command.StatusCommand;
import com.dorsario.lock.library.command.TokenCommand;
import com.dorsario.lock.library.command.VerifyCommand;
import com.dorsario.lock.library.keydb.LockKeyDao;
import com.dorsario.lock.library.domain.DBKeyLogBean;
import com.dorsario.lock.library.domain.KeyLogBean;
import com.dorsario.lock.sdk.report.LogReportAdapter;
import com.dorsario.lock.library.report.ReportManager;
import com.dorsario.lock.library.response.BasicResponse;
import com.dorsario.lock.library.response.DoubleSuccessResponse;
import com.dorsario.lock.library.response.OpenLockResponse;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.response.SuccessOnlyResponse;
import com.dorsario.lock.library.scan.BleScanManager;
import com.dorsario.lock.library.scan.ScanDevice;
import com.dorsario.lock.library.util.JsonUtil;
import com.dorsario.lock.library.util.Utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LockConnector {
    /**
     * Holds the live connector for each lock address. connect adds it; a timeout, a failed scan or
     * cancel removes it. The error path and the watchdog check membership to decide whether they
     * should still act.
     */
    private static final Map<String, LockConnector> connectionsByMac = new ConcurrentHashMap<>();
    /**
     * Holds up to 20 lock addresses, each with the time of its last successful open, written in
     * onSuccess.
     */
    private static final LruCache<String, Long> recentLockTimes = new LruCache<>(20);
    /**
     * These flags are volatile because the watchdog and scan threads read them while the callbacks
     * on other threads write them.
     */
    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile boolean cancelled;
    protected BluetoothDevice bluetoothDevice;
    /**
     * Start of the window the watchdog measures. It is refreshed on each success, each non-fatal
     * error and each send.
     */
    private volatile long lastActivityTime;
    /**
     * Idle limit once connected: 3000 ms by default, 10000 for type "07", 6000 for type "52".
     */
    private int timeoutMillis = 3000;
    /**
     * The one callback passed to doConnect and sendCommand, so every transport result goes through
     * this state handling.
     */
    private final LockOpenCallBack connectCallback = new LockOpenCallBack() {
        @Override
        public void onSuccess(Response response) {
            if (this != connectCallback) {
                Log.d("BluetoothGatt", "onSuccess: connCallback not same");
            } else {
                if (AppConfig.DEBUG_LOG()) {
                    Log.i("BluetoothGatt", "operator lock succ");
                }

                // Marking the connector connected switches the watchdog from the 15 s connect
                // limit to the idle limit, and the fresh timestamp restarts that window.
                connecting = false;
                connected = true;
                lastActivityTime = System.currentTimeMillis();
                BleScanManager.getInstance(mContext).removeTimeOutDevice(request.getLockMacAddress());

                // The response class picks the database update. A pairing saves the new key under
                // a name built from the device name, or its address when the name is empty. An
                // open updates the door state and records the time. DoubleSuccess or Basic
                // responses delete the stored key. A SuccessOnly response stores the token of the
                // request, which is cast to TokenCommand. The first matching branch wins.
                if (response instanceof PairLockResponse) {
                    String name = Utils.formatLockName(TextUtils.isEmpty(bluetoothDevice.getName())?bluetoothDevice.getAddress():bluetoothDevice.getName());
                    ((PairLockResponse) response).setName(name);

                    LockKeyDao.getInstance(mContext).saveKey(name, ((PairLockResponse) response));
                } else if (response instanceof OpenLockResponse) {
                    LockKeyDao.getInstance(mContext).updateOpenDoorState((OpenLockResponse) response);
                    recentLockTimes.put(lockMacAddress, System.currentTimeMillis());
                } else if (response instanceof DoubleSuccessResponse || response instanceof BasicResponse) {
                    LockKeyDao.getInstance(mContext).deleteById(lockMacAddress);
                } else if (response instanceof SuccessOnlyResponse) {
                    LockKeyDao.getInstance(mContext).modifyPassword(response.getLockMacAddress(), ((TokenCommand)request).getToken());
                }

                // Locks the same monitor as cancel(), so a cancel cannot run between the cancelled
                // check and the post.
                synchronized (LockConnector.this) {
                    if (!cancelled) {
                        userCallback.onSuccess(response);
                    }
                }

                // Type "05" is logged as an open success; every other type is logged as a generic
                // operation success.
                int errorCode = "05".equals(request.getType())?KeyLogBean.RESULT_OPEN_SUCCESS:KeyLogBean.RESULT_OPERATION_SUCCESS;
                reportResult(errorCode);
            }
        }

        @Override
        public void onError(int errorCode) {
            if (this != connectCallback) {
                Log.d("BluetoothGatt", "onFail: connCallback not same");
            } else {
                if (AppConfig.DEBUG_LOG()) {
                    Log.i("BluetoothGatt", "operator lock fail errcode: " + errorCode);
                }

                // Once the connector has left the map (cancelled or timed out), the error is
                // dropped and nothing else happens.
                connecting = false;
                if (connectionsByMac.get(lockMacAddress) != null) {
                    // error codes above 200000 trigger a reconnect
                    if (errorCode > 200000) {
                        connected = false;
                        disconnect();
                        sleepMillis(1500);
                        if (!cancelled && connectionsByMac.get(lockMacAddress) != null) {
                            doConnect(connectCallback);
                            connecting = true;
                            if (AppConfig.DEBUG_LOG()) {
                                Log.i("BluetoothGatt", "operator lock doConnect retry: ");
                            }
                        }
                    } else {
                        // Smaller codes leave the link usable. The connector stays connected, the
                        // idle window restarts and the user gets the error. Errors from
                        // NameCommand (pairing) are not logged.
                        connected = true;
                        lastActivityTime = System.currentTimeMillis();
                        synchronized (LockConnector.this) {
                            if (!cancelled) {
                                userCallback.onError(errorCode);
                            }
                        }
                        if(!(request instanceof NameCommand))
                            reportResult(errorCode);
                    }
                }
            }
        }
    };
    /**
     * Bound to the main looper, so CallbackPoster runs user callbacks on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final Context mContext;
    protected final BluetoothAdapter bluetoothAdapter;
    protected LockCommand request;
    protected Response response;
    private LockOpenCallBack userCallback;

    private String lockMacAddress;

    /**
     * Takes the lock address from the request, wraps the caller's callback so it posts to the main
     * thread, and picks the idle timeout from the request type. The adapter comes from
     * BluetoothManager on API 18 and above.
     */
    LockConnector(Context context, LockCommand request, Response response, LockOpenCallBack cb) {
        mContext = context;
        this.request = request;
        this.response = response;
        lockMacAddress = request.getLockMacAddress();
        userCallback = new CallbackPoster(cb);
        if ("07".equals(request.getType()))
            timeoutMillis = 10000;
        else if ("52".equals(request.getType()))
            timeoutMillis = 6000;
        else {
            timeoutMillis = 3000;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    void connect() {
        Log.i("BluetoothGatt", "operator lock: " + lockMacAddress);

        if (!prepareCommand()) {
            return;
        }

        // An address that Utils marks as a BLE device fails at once if the phone has no LE
        // feature. The connector is not registered in that case.
        if (Utils.isBleDevice(this.mContext, this.lockMacAddress) && !this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.userCallback.onError(Response.ERROR_NOT_SUPPORT_BLE);
        } else {
            // Registered before the threads start, because the callbacks and the watchdog test map
            // membership.
            connectionsByMac.put(this.lockMacAddress, this);
            this.lastActivityTime = System.currentTimeMillis();
            // The watchdog wakes about every 10 ms until cancelled. When connected, it silently
            // disconnects once idle time passes timeoutMillis. When not connected, it fails with
            // ERROR_CONN_TIMEOUT after 15 s without activity.
            AppConfig.scheduler.submit(new Runnable() {
                @Override
                public void run() {
                    while (!cancelled) {
                        long time = System.currentTimeMillis() - lastActivityTime;
                        if (connected) {
                            // The idle teardown applies only while the current response's error
                            // code is zero or more.
                            if (time > timeoutMillis && response.getErrCode() >= 0) {
                                if (AppConfig.DEBUG_LOG()) {
                                    Log.i("BluetoothGatt", "keep connect timeout " + timeoutMillis + "s ");
                                }
                                connected = false;
                                connecting = false;
                                connectionsByMac.remove(lockMacAddress);
                                disconnect();
                                break;
                            }
                        } else if (time > 15000L) {
                            if (AppConfig.DEBUG_LOG()) {
                                Log.i("BluetoothGatt", "connect or retry timeout 15s ");
                            }
                            connected = false;
                            connecting = false;
                            connectionsByMac.remove(lockMacAddress);
                            disconnect();
                            if (!cancelled) {
                                userCallback.onError(Response.ERROR_CONN_TIMEOUT);
                                if(!(request instanceof NameCommand))
                                    reportResult(Response.ERROR_CONN_TIMEOUT);
                            }
                            break;
                        }
                        sleepMillis(10);
                    }
                    if (cancelled && AppConfig.DEBUG_LOG()) {
                        Log.i("BluetoothGatt", "lock action isCancled ");
                    }
                }
            });

            // Set before scanning starts, so isConnecting reports true during the scan phase as
            // well.
            this.connecting = true;

            //scan first
            BleScanManager.getInstance(this.mContext).startScan();

                //poll the scan results until the lock shows up
                AppConfig.scheduler.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs up to 100 rounds of 100 ms, about 10 s, and restarts the scan
                        // whenever it has stopped. The post-increment lets i pass 100 only when
                        // every try has been used: at i = 100 the test 100 < 100 fails and leaves
                        // i at 101. A find or a cancel ends the loop with i at 100 or less.
                        int i = 0;
                        for(i = 0; !cancelled && !isDeviceScanned() && i++ < 100;) {
                            try {
                                if (!BleScanManager.getInstance(mContext).isScanning()) {
                                    BleScanManager.getInstance(mContext).startScan();
                                }

                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The scan is stopped on every exit path, including cancel.
                        BleScanManager.getInstance(mContext).stopScan();
                        if (!cancelled) {
                            if (i > 100 && !isDeviceScanned()) {
                                // A scan timeout sets cancelled, which also ends the watchdog
                                // loop. No disconnect is needed because no connection was
                                // attempted.
                                cancelled = true;
                                connected = false;
                                connecting = false;
                                connectionsByMac.remove(lockMacAddress);
                                userCallback.onError(Response.ERROR_SCAN_TIMEOUT);
                            } else {
                                try {
                                    Thread.sleep(200L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Backdates the timestamp by 5 s, so the watchdog's 15 s connect
                                // limit leaves doConnect about 10 s.
                                lastActivityTime = System.currentTimeMillis() - 5000L;
                                doConnect(connectCallback);
                            }
                        }
                    }
                });
        }
    }

    /**
     * Matches the lock address against scan results seen within the last 4000 ms. On a match it
     * stores the device in bluetoothDevice, which doConnect and the pairing-name lookup then use.
     */
    private boolean isDeviceScanned(){
        for(ScanDevice sd : BleScanManager.getInstance(this.mContext).getScanDevices()){
            if(this.lockMacAddress.equals(sd.getAddress()) && (System.currentTimeMillis() - sd.getTimestamp() < 4000)){
                bluetoothDevice = sd.device;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the command is ready to send. Each failure reports its error through
     * userCallback and returns false. Bluetooth state is read from the default adapter, not from
     * the bluetoothAdapter field.
     */
    protected boolean prepareCommand() {
        boolean ret = false;

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            this.userCallback.onError(Response.ERROR_BLUETOOTH_IS_NOT_ENABLED);
        } else if (!BluetoothAdapter.checkBluetoothAddress(this.lockMacAddress)) {
            this.userCallback.onError(Response.ERROR_DEVICE_ADDRESS_ILLEGAL);
        } else {
            this.response.setLockMacAddress(this.lockMacAddress);
            String pairKey;
            if (request instanceof NameCommand) {
                // Builds 24 uppercase hex characters from a random UUID, then forces the first
                // character to "1". The same key goes on the request and on the response, which
                // must be a PairLockResponse for a NameCommand.
                pairKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 24).toUpperCase();
                if (AppConfig.DEBUG_LOG()) Log.d("BluetoothGatt", "Pair uuid:" + pairKey);
                pairKey = "1" + pairKey.substring(1);
                request.setPairKey(pairKey);
                ((PairLockResponse) this.response).setPairKey(pairKey);
                ret = true;
            } else if (TextUtils.isEmpty(this.request.getPairKey())) {
                // With no pair key, the stored key is looked up by getKeyId, which is the lock
                // address. The salt is taken from the database only when it is still empty, so a
                // salt already parsed from a 64-character cipher in the LockCommand constructor is
                // kept.
                PairLockResponse pairLockResponse = LockKeyDao.getInstance(this.mContext).queryById(this.request.getKeyId());
                if (pairLockResponse == null) {
                    this.userCallback.onError(Response.ERROR_KEY_NOT_IN_DABABASE);
                } else {
                    this.request.setPairKey(pairLockResponse.getPairKey());
                    if (TextUtils.isEmpty(this.request.getSalt())) {
                        this.request.setSalt(pairLockResponse.getSecret());
                    }

                    // Command types that need the stored MAC address index get it here. Other
                    // types are sent without it.
                    if (this.request instanceof VerifyCommand) {
                        ((VerifyCommand) this.request).setAddress(pairLockResponse.getMacAddressIndex());
                    } else if (this.request instanceof BluetoothCommand) {
                        ((BluetoothCommand) this.request).setAddress(pairLockResponse.getMacAddressIndex());
                    } else if (this.request instanceof PasswordCommand) {
                        ((PasswordCommand) this.request).setAddress(pairLockResponse.getMacAddressIndex());
                    } else if (this.request instanceof ExtendedCommand) {
                        ((ExtendedCommand) this.request).setAddress(pairLockResponse.getMacAddressIndex());
                    } else if (this.request instanceof SessionCommand) {
                        ((SessionCommand) this.request).setAddress(pairLockResponse.getMacAddressIndex());
                    } else if (this.request instanceof SignCommand) {
                        ((SignCommand) this.request).setAddress(pairLockResponse.getMacAddressIndex());
                    } else if(this.request instanceof StatusCommand){
                        ((StatusCommand) this.request).setAddress(pairLockResponse.getMacAddressIndex());
                    }
                    // The pair key and, where needed, the salt and address index come from the
                    // database row.
                    ret = true;
                }
            } else {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Reuses an open link. It swaps in the new request, response, callback and timeout, then sends
     * through the shared connectCallback. If prepareCommand fails, it has already reported the
     * error and nothing is sent.
     */
    void sendOnConnection(LockCommand request, Response response, LockOpenCallBack cb) {
        if (this.connected) {
            this.lastActivityTime = System.currentTimeMillis();
            this.request = request;
            this.response = response;
            this.userCallback = new CallbackPoster(cb);
            response.setLockMacAddress(this.lockMacAddress);

            if ("07".equals(request.getType())) {
                this.timeoutMillis = 10000;
            } else if ("52".equals(request.getType())) {
                this.timeoutMillis = 6000;
            } else {
                this.timeoutMillis = 3000;
            }

            if(prepareCommand()) {
                sendCommand(this.connectCallback);
                this.connecting = true;
            }
        } else {
            // When not connected, ERROR_OPENING goes through the connector's current userCallback,
            // not through cb.
            if (AppConfig.DEBUG_LOG()) Log.w("BluetoothGatt", "当前锁正在获取状态， 请稍后");
            this.userCallback.onError(Response.ERROR_OPENING);
        }
    }

    /**
     * Acts only while the connector is still registered. Setting cancelled stops both polling
     * loops and blocks later user callbacks in connectCallback.
     */
    public synchronized void cancel() {
        if (connectionsByMac.get(this.lockMacAddress) != null) {
            if (AppConfig.DEBUG_LOG()) Log.i("BluetoothGatt", "exec cancel");
            this.connected = false;
            this.connecting = false;
            this.cancelled = true;
            connectionsByMac.remove(this.lockMacAddress);
            this.disconnect();
        }
    }

    /**
     * Returns null for an empty address, and otherwise the live connector, if any, for that lock.
     */
    static LockConnector findByAddress(String lockMacAddress) {
        return TextUtils.isEmpty(lockMacAddress) ? null : connectionsByMac.get(lockMacAddress);
    }

    String getAddress() {
        return lockMacAddress;
    }

    public LockCommand getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Sleeps in 1 ms steps, so a wait of 1500 takes at least 1500 ms. An interrupt is only
     * printed, and the loop goes on through the full count.
     */
    public static void sleepMillis(int millis) {
        while (millis-- > 0) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Transport hooks for subclasses. doConnect and sendCommand are expected to report back
     * through the callback they receive.
     */
    protected abstract void disconnect();

    protected abstract void doConnect(LockOpenCallBack cb);

    protected abstract void sendCommand(LockOpenCallBack cb);

    /**
     * Builds a log entry from this connector's state and result code, serialized to JSON. The
     * report adapter is registered again on every call before the entry is queued.
     */
    private void reportResult(int result){
        KeyLogBean keyLog = new KeyLogBean(mContext, this);
        keyLog.setResult(result);
        ReportManager reportManager = ReportManager.getInstance(mContext);
        reportManager.register(DBKeyLogBean.class, new LogReportAdapter(mContext));
        reportManager.addLog(new DBKeyLogBean(keyLog.createTime, keyLog.result, JsonUtil.getGson().toJson(keyLog)));
    }

    /**
     * Posts each call to the main thread through handler. If the wrapped callback is null, the
     * result is dropped.
     */
    class CallbackPoster implements LockOpenCallBack {
        LockOpenCallBack callback;

        public CallbackPoster(LockOpenCallBack callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(final Response response) {
            if (this.callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response);
                    }
                });
            }

        }

        @Override
        public void onError(final int code) {
            if (this.callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(code);
                    }
                });
            }

        }
    }
}
