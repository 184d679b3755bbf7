/*
 * Builds a command body of code, pair key, salt, token, timestamp, a two-character flag, payload
 * and payload5. currentTimestamp is not overridden here, so the LockCommand version is used.
 */
package com.dorsario.lock.library.command;

import android.text.TextUtils;

import com.dorsario.lock.library.LockCommand;

public class NameCommand extends LockCommand {

    private boolean flag;
    private String payload5;
    private String token;

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(getToken())
                .append(currentTimestamp())
                .append(getFlagCode())
                .append(getPayload())
                .append(payload5);
        return sb.toString();
    }

    public String getFlagCode() {
        return flag ? "01" : "00";
    }

    public String getToken() {
        // A null or empty token falls back to the salt, which then appears twice in a row in the
        // body.
        return TextUtils.isEmpty(token) ? getSalt() : token;
    }

    protected NameCommand() {
        super(null, null);
    }
}
