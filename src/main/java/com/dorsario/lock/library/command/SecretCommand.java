/*
 * Builds a command with code "05" from a cipher and a vendor code. The address and secret are read
 * from the key entity once, in the constructor. The body is code, pair key, salt, yearDateFormat
 * timestamp, address, payload and the vendor code; secret is kept only for getSecret.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.LockCommand;

import java.util.Date;

public class SecretCommand extends LockCommand {

    private final String address;
    private final String vendorCode;
    private final String secret;

    public SecretCommand(String cipher, String vendorCode) {
        super(cipher, "05");
        this.vendorCode = vendorCode;
        // These reads follow super(cipher, "05"), which Java requires to run first. The final
        // fields keep the values returned at this moment.
        address = getKeyEntity().getAddressIndex();
        secret = getKeyEntity().getLockCategory();
    }

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(currentTimestamp())
                .append(getAddress())
                .append(getPayload())
                .append(vendorCode);
        return sb.toString();
    }

    public String getAddress() {
        return address;
    }

    @Override protected String currentTimestamp() {
        return yearDateFormat.format(new Date());
    }

    /**
     * The pair key is the key entity's 24-digit pair address, so the body before the vendor code is
     * 48 characters, the three blocks that encodeBytes encrypts.
     */
    @Override public String getPairKey() {
        return getKeyEntity().getPairAddress();
    }

    public String getSecret() {
        return secret;
    }
}
