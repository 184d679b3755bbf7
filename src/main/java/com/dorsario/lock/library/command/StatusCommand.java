/*
 * Builds a status command body of code, pair key, salt, fullDateFormat timestamp, address, an
 * enabled flag and payload. It is the only command here stamped with fullDateFormat.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.LockCommand;

import java.util.Date;

public class StatusCommand extends LockCommand {

    private String address;
    private boolean enabled;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(64);
        // The flag goes between the address and the payload, as "01" when enabled and "00"
        // otherwise. A boolean field defaults to false.
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(currentTimestamp())
                .append(getAddress())
                .append(enabled ? "01" : "00")
                .append(getPayload());

        return sb.toString();
    }

    @Override protected String currentTimestamp() {
        return fullDateFormat.format(new Date());
    }

    protected StatusCommand() {
        super(null, null);
    }
}
