/*
 * STAND-IN for the Cordova app that loads the TerminusSdk plug-in. It builds the Cordova
 * framework's own CordovaInterfaceImpl, CordovaWebViewImpl and PluginManager on an activity under
 * Robolectric, with the plug-in listed as config.xml would list it (loaded on start), and calls
 * actions as the JavaScript bridge does. The one host piece it adds is the web view's
 * sendPluginResult, which also prints and records each answer.
 */
package com.dorsario.lock.stubs;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CordovaHost {
    public static final String SERVICE = "TerminusSdk";
    private static final String[] STATUS = {"NO_RESULT", "OK", "CLASS_NOT_FOUND_EXCEPTION", "ILLEGAL_ACCESS_EXCEPTION",
            "INSTANTIATION_EXCEPTION", "MALFORMED_URL_EXCEPTION", "IO_EXCEPTION", "INVALID_ACTION", "JSON_EXCEPTION", "ERROR"};
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());
    public final CordovaWebViewImpl webView;
    private int calls;

    public CordovaHost(final Context app) {
        // The app's activity; its window is never shown, so it stays unattached and answers with
        // the application context.
        AppCompatActivity activity = new AppCompatActivity() {
            @Override
            public Context getApplicationContext() {
                return app;
            }
        };
        CordovaPreferences preferences = new CordovaPreferences();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(app, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                String answer = callbackId + " " + STATUS[result.getStatus()] + " " + result.getMessage();
                System.out.println(answer);
                answers.add(answer);
                super.sendPluginResult(result, callbackId);
            }
        };
        webView.init(cordova, Collections.singletonList(
                new PluginEntry(SERVICE, "com.velridex.plugin.terminus.TerminusSdk", true)), preferences);
        cordova.onCordovaInit(webView.getPluginManager());
    }

    /** Calls the action as cordova.exec does and returns its callback id. */
    public String exec(String action, String jsonArgs) {
        String callbackId = SERVICE + (++calls);
        System.out.println(callbackId + " " + action + " " + jsonArgs);
        webView.getPluginManager().exec(SERVICE, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** The answers sent so far for one call. */
    public List<String> answers(String callbackId) {
        List<String> found = new ArrayList<>();
        for (String answer : new ArrayList<>(answers)) {
            if (answer.startsWith(callbackId + " ")) {
                found.add(answer.substring(callbackId.length() + 1));
            }
        }
        return found;
    }
}
