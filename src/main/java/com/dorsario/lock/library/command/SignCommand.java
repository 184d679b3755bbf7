/*
 * Builds a command body of code, pair key, salt, yearDateFormat timestamp, address and payload,
 * followed by payload2.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.LockCommand;

import java.util.Date;

public class SignCommand extends LockCommand {

    private String payload2;
    private String address;

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(64);
        // The address comes from setAddress through getAddress. If it was never set, StringBuilder
        // writes "null" in its place, as it does for payload2.
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(currentTimestamp())
                .append(getAddress())
                .append(getPayload())
                .append(payload2);

        return sb.toString();
    }

    public String getAddress() {
        return address;
    }

    @Override protected String currentTimestamp() {
        return yearDateFormat.format(new Date());
    }

    protected SignCommand() {
        super(null, null);
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
