/*
 * Bridges JavaScript calls from a Cordova web view to a door-lock SDK: execute routes each action
 * name to a method that calls the shared SDK instance and answers on the callback it was given.
 * pluginInitialize must run first, because every method uses the static sInstance it sets. Most
 * actions reply at once with success or error. openDoor instead stores its callback context and
 * the door address, then asks the SDK for keys; fetchDataCallBack and openDoorCallBack send the
 * result later by that callback's id. The scan actions all act on the SDK's single scanning state,
 * and scan combines starting, reading and stopping in one call.
 */
package com.velridex.plugin.terminus;

import com.dorsario.lock.library.scan.ScanDevice;
import com.dorsario.lock.sdk.OpenDoorCallBack;
import com.dorsario.lock.sdk.TerminusOpenSDK;
import com.dorsario.lock.sdk.check.TerminusCheckException;
import com.dorsario.lock.sdk.key.FetchDataCallBack;
import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerminusSdk extends CordovaPlugin {

    /**
     * Static, so every plugin instance in the process shares one SDK handle; it is set only in
     * pluginInitialize.
     */
    private static TerminusOpenSDK sInstance;
    /**
     * Door address from the latest openDoor request with colons removed; for example "AA:BB:CC"
     * becomes "AABBCC". fetchDataCallBack reads it when matching keys, and a second openDoor
     * before the keys arrive overwrites it.
     */
    private static String macId;

    /**
     * Callback of the latest openDoor call; the async callbacks reply on its id, so it must be set
     * before fetchKeys runs.
     */
    private CallbackContext mCallbackContext;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        sInstance = TerminusOpenSDK.getInstance(cordova.getActivity().getApplicationContext());
        sInstance.init(false,true);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        boolean success = false;
        // shareText does no work and only replies with the text "success".
        if ("shareText".equals(action)) {
            callbackContext.success("success");
            success = true;
        }else if (action.equals("isLoggedIn")) {
            success= isLoggedIn(callbackContext);
        }else if(action.equals("login")){
            success=login(callbackContext,args);
        }else if(action.equals("startScan")){
            success=startScan(callbackContext);
        }else if(action.equals("stopScan")){
            success=stopScan(callbackContext);
        }else if(action.equals("isScanning")){
            success=isScanning(callbackContext);
        }else if(action.equals("getScanDevices")){
            success=getScanDevices(callbackContext);
        }else if(action.equals("openDoor")){
            // Kept so the async door callbacks can reply later; only openDoor sets it, so other
            // actions invoked meanwhile leave the door's answer on its own id.
            mCallbackContext = callbackContext;
            success=openDoor(callbackContext,args);
        }else if(action.equals("scan")){
            success=scan(callbackContext,args);
        }else{
            callbackContext.error("Not Method...");
            success = false;
        }
        return success;
    }

    /**
     * Replies success only when the SDK reports a session. A false result goes to the error
     * callback, so JavaScript sees "not logged in" as a failure rather than as a false value. SDK
     * check failures are printed and their message is sent as the error.
     */
    public boolean isLoggedIn(final CallbackContext callbackContext){
        try {
            boolean result = sInstance.isLoggedIn();
            if (result){
                callbackContext.success();
            }else {
                callbackContext.error("Not Login...");
            }
        } catch (TerminusCheckException e) {
            System.out.println("结果为："+e);
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    /**
     * Expects an object as the first argument; a missing accessToken key logs in with an empty
     * string instead of failing here. A missing or non-object argument throws JSONException, which
     * is reported on the error callback.
     */
    public boolean login(final CallbackContext callbackContext,final  CordovaArgs args){
        try {
            JSONObject data = args.getJSONObject(0);
            String accessToken="";
            if(data.has("accessToken")){
                accessToken=data.getString("accessToken");
            }
            sInstance.login(accessToken);
            // Success is sent as soon as the SDK login call returns without throwing.
            callbackContext.success();
        } catch (TerminusCheckException | JSONException e) {

            callbackContext.error(e.getMessage());
        }
        return true;
    }

    public boolean startScan(final CallbackContext callbackContext){
        try {
            sInstance.startScan();
            callbackContext.success();
        } catch (TerminusCheckException e) {
            callbackContext.error(e.getMessage());
        }
        return  true;
    }

    public boolean stopScan(final CallbackContext callbackContext){
        try {
            sInstance.stopScan();
            callbackContext.success();
        } catch (TerminusCheckException e) {
            callbackContext.error(e.getMessage());
        }
        return  true;
    }

    public boolean isScanning(final CallbackContext callbackContext){
        try {
            boolean scanning = sInstance.isScanning();
            if(scanning){
                callbackContext.success();
            }else{
                callbackContext.error("is not Scanning");
            }
        } catch (TerminusCheckException e) {
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    /**
     * On success replies with an object whose scanDevices array holds one address per device, in
     * the SDK's list order; for example, two devices give ["addr1","addr2"]. An empty list is an
     * error instead, so JavaScript never receives an empty array.
     */
    public boolean getScanDevices(final CallbackContext callbackContext){
        try {
            List<ScanDevice> list = sInstance.getScanDevices();
            if(list.size()>0){
                JSONObject returnObj = new JSONObject();
                JSONArray addresses = new JSONArray();
                for (ScanDevice device : list) {
                    addresses.put(device.getAddress());
                }
                addProperty(returnObj, "scanDevices", addresses);
                callbackContext.success(returnObj);
            }else{
                callbackContext.error("未发现设备");
            }

        } catch (TerminusCheckException e) {
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    /**
     * Logs in first only if no session exists, reading accessToken the same way login does.
     */
    private boolean openDoor(final CallbackContext callbackContext, final CordovaArgs args){
        try {
            JSONObject data = args.getJSONObject(0);
            boolean loggedIn = sInstance.isLoggedIn();
            if(!loggedIn){
                String  accessToken="";
                if(data.has("accessToken")){
                    accessToken=data.getString("accessToken");
                }
                sInstance.login(accessToken);
            }
            // Reset on each request, so an earlier request's address is not reused when mac is
            // absent.
            macId= "";
            if(data.has("mac")){
                macId=data.getString("mac").replaceAll(":", "");
            }
            // No callback result is sent here; the outcome arrives later through fetchDataCallBack
            // and, if a key matches, openDoorCallBack, both of which answer on mCallbackContext's
            // id.
            sInstance.fetchKeys(fetchDataCallBack);

        } catch (TerminusCheckException | JSONException e) {
            // Errors here are sent on the call's own callback, before any key fetch starts.
            callbackContext.error(e.getMessage());
        }
        return true;
    }

    /**
     * Starts a scan only when none is running, then reads the device list immediately. On a hit it
     * stops scanning and returns just the first device's address as a plain string. With no
     * devices it replies with an error and leaves the scan running.
     */
    public boolean scan(final CallbackContext callbackContext,final CordovaArgs args){
        try {
            boolean scanning = sInstance.isScanning();
            if(!scanning){
                sInstance.startScan();
            }
            List<ScanDevice> list = sInstance.getScanDevices();
            if(list.size()>0){
                sInstance.stopScan();
                callbackContext.success(list.get(0).getAddress());
            }else{
                callbackContext.error("未发现设备");
            }
        } catch (TerminusCheckException e) {
            callbackContext.error(e.getMessage());
        }
        return  true;
    }

    /**
     * Helper method that adds a property of given name and value. Prevents headaches with JSONException.
     */
    private void addProperty(JSONObject obj, String key, Object value) {
        try {
            if(value==null){
                obj.put(key, JSONObject.NULL);
            }else{
                obj.put(key, value);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Final step of openDoor; each outcome is sent once using the stored callback id. A failure
     * sends a fixed message instead of the SDK's errorCode or msg.
     */
    OpenDoorCallBack openDoorCallBack = new OpenDoorCallBack() {
        @Override
        public void onSuccess() {
            webView.sendPluginResult(new PluginResult(PluginResult.Status.OK),
                    mCallbackContext.getCallbackId());
        }

        @Override
        public void onFail(int errorCode, String msg) {
            webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                    "开锁失败"), mCallbackContext.getCallbackId());
        }
    };

    /**
     * Receives the result of the fetchKeys call in openDoor. It walks the keys in order and opens
     * the door with the first key whose device Mac equals macId, then stops, and openDoorCallBack
     * gives the answer. If the list is empty or no Mac matches, it sends an error instead.
     */
    FetchDataCallBack<ArrayList<TerminusOpenAuthBean>> fetchDataCallBack = new FetchDataCallBack<ArrayList<TerminusOpenAuthBean>>() {
        @Override
        public void onSuccess(ArrayList<TerminusOpenAuthBean> keys) {
            try {
                List<TerminusOpenAuthBean> allKeys = sInstance.getAllKeys();
                // Keys are read with getAllKeys rather than from the keys argument.
                if (allKeys.size()!=0){
                    for (TerminusOpenAuthBean key:allKeys){
                        // String.equals is exact and case-sensitive, so a key's Mac matches only
                        // if it equals the colon-stripped text stored in macId.
                        if(key.mDeviceInfo.Mac.equals(macId)){
                            sInstance.openDoor(key,openDoorCallBack);
                            return;
                        }
                    }
                }
                webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                        "没有获取用户钥匙"), mCallbackContext.getCallbackId());
            } catch (TerminusCheckException e) {
                webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                        e.getMessage()), mCallbackContext.getCallbackId());
            }
        }

        @Override
        public void onFailed(int errorCode, String msg) {
            webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                    msg), mCallbackContext.getCallbackId());
        }
    };
}
