/*
 * Builds a command body of code, pair key, salt, token, yearDateFormat timestamp and payload.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.LockCommand;

import java.util.Date;

public class TokenCommand extends LockCommand {

    private String token;

    public String getToken() {
        return token;
    }

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(48);
        // The token sits where NameCommand puts its own, but without the salt fallback, so a null
        // token is written as "null".
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(getToken())
                .append(currentTimestamp())
                .append(getPayload());
        return sb.toString();
    }

    @Override protected String currentTimestamp() {
        return yearDateFormat.format(new Date());
    }

    protected TokenCommand() {
        super(null, null);
    }
}
