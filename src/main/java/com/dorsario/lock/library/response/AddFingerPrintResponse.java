/*
 * Reads a reply that ends once it contains "00SUCC" or "FAIL" in any case, and maps its status
 * marker to an integer result.
 */
package com.dorsario.lock.library.response;

import android.util.Log;

import com.dorsario.lock.library.Response;
import com.dorsario.lock.library.AppConfig;

public class AddFingerPrintResponse extends Response {

    @Override
    protected int doParse(String data) {
        if (AppConfig.DEBUG_LOG()) Log.e("AddFingerPrintResponse", "doParse Data:" + data);
        int result = 0;
        if (data.indexOf("00SUCC") >= 0) {
            // The digits before SUCC pick the result: "000000" gives -3000, "000300" gives 0,
            // "000200" gives -3002 and "000100" gives -3001. Any other 00SUCC form stays at 0.
            if (data.contains("000000SUCC")) {
                result = -3000;
            } else if (data.contains("000300SUCC")) {
                // result stays 0
            } else if (data.contains("000200SUCC")) {
                result = -3002;
            } else if (data.contains("000100SUCC")) {
                result = -3001;
            }
        } else {
            // Matching here is case-sensitive, so a lowercase fail that ended the frame falls
            // through to ERROR_DATA_FORMAT.
            if (data.contains("02FAIL")) {
                result = 4011;
            } else if (data.contains("01FAIL")) {
                result = 7004;
            } else {
                result = ERROR_DATA_FORMAT;
            }
        }
        return result;
    }

    @Override

    protected boolean doIsEnd(String data) {
        return data.contains("00SUCC") || data.toUpperCase()
                .contains("FAIL");
    }

    protected AddFingerPrintResponse() {
        super(null);
    }
}
