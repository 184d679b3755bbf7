/*
 * Base for replies that only report success. A frame ends on "SUCC" or "FAIL" in any case, and
 * parses to 0 when "SUCC" is present and to ERROR_DATA_FORMAT otherwise, including on FAIL.
 */
package com.dorsario.lock.library.response;

import com.dorsario.lock.library.Response;

public abstract class SuccessResponse extends Response {

    @Override protected int doParse(String data) {
        return data.indexOf("SUCC") >= 0 ? 0 : ERROR_DATA_FORMAT;
    }

    @Override protected boolean doIsEnd(String data) {
        return data.contains("SUCC") || data.toUpperCase()
                .contains("FAIL");
    }

    protected SuccessResponse() {
        super(null);
    }
}
