/*
 * Builds a command body of code, pair key, salt, vendor code, a shortDateFormat timestamp,
 * address, payload, the seven fields keyB to keyH and a closing "00". The vendor code comes before
 * the timestamp here.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.LockCommand;

import java.util.Date;

public class ExtendedCommand extends LockCommand {

    private String keyB;
    private String keyC;
    private String keyD;
    private String keyE;
    private String keyF;
    private String keyG;
    private String keyH;
    private String address;
    private String vendorCode;

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(64);
        // StringBuilder writes any null String field as the four letters "null", which shifts
        // every later field in the body.
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(vendorCode)
                .append(currentTimestamp())
                .append(getAddress())
                .append(getPayload())
                .append(keyB)
                .append(keyC)
                .append(keyD)
                .append(keyE)
                .append(keyF)
                .append(keyG)
                .append(keyH)
                .append("00");
        return sb.toString();
    }

    @Override protected String currentTimestamp() {
        // Among the commands here, only this one stamps its body with shortDateFormat.
        return shortDateFormat.format(new Date());
    }

    protected ExtendedCommand() {
        super(null, null);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
