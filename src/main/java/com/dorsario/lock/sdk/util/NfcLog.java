/*
 * Debug logging helpers that send every message to logcat under the fixed tag NfcLibrary, folding
 * the caller's tag and the current thread name into the message text. The public DEBUG_LOG flag is
 * on by default, can be changed by any caller, and gates both debug and error output.
 */
package com.dorsario.lock.sdk.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class NfcLog {
    public static boolean DEBUG_LOG = true;
    private static String appName = "NfcLibrary";
    public static void debug(final String tag, final String msg) {
        if (DEBUG_LOG) {
            Log.d(appName, formatMessage(tag, msg));
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        if (DEBUG_LOG) {
            Log.e(appName, formatMessage(tag, msg + " Exception: "
                    + stackTraceToString(t)));
        }
    }

    private static String formatMessage(String tag, String msg) {
        StringBuilder sb = new StringBuilder();
        // For example, tag Reader and message hi on thread main give "[Reader]  [Thread:main] hi",
        // with two spaces after the tag.
        sb.append("[").append(tag).append("] ").append(" [")
                .append("Thread:").append(Thread.currentThread().getName())
                .append("] ").append(msg);
        return sb.toString();
    }

    /**
     * The full stack trace, causes included, is rendered into one string so it fits inside a
     * single log message.
     */
    private static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter(1024);
        PrintWriter printer = new PrintWriter(writer);
        t.printStackTrace(printer);
        printer.close();
        return writer.toString();
    }

}
