/*
 * Parses like SuccessResponse, but the frame does not end until it contains "SUCCSUCC" or any
 * FAIL.
 */
package com.dorsario.lock.library.response;

public class DoubleSuccessResponse extends SuccessResponse {

    @Override protected boolean doIsEnd(String data) {
        return data.contains("SUCCSUCC") || data.toUpperCase()
                .contains("FAIL");
    }
}
