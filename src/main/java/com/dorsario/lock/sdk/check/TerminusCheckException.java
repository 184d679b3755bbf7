/*
 * Checked exception for a failed authorization check; the no-argument form carries the same
 * "AppKey is not available" text that the manager logs.
 */
package com.dorsario.lock.sdk.check;

public class TerminusCheckException extends Exception {


    private static final long serialVersionUID = 9106188399276740144L;

    public TerminusCheckException(String detailMessage) {
        super(detailMessage);
    }
    public TerminusCheckException() {
        super("AppKey is not available");
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
