package com.dorsario.lock.library.command;

import com.dorsario.lock.library.LockCommand;

import java.util.Date;

public class SecretCommand extends LockCommand {

    private final String address;
    private final String payload4;
    private final String secret;

    /**
     * The command code is fixed at "05". Address and secret are copied from the key entity once,
     * at construction.
     */
    public SecretCommand(String userId, String vendorCode) {
        super(userId, "05");
        this.payload4 = vendorCode;
        address = getKeyEntity().getAddressIndex();
        secret = getKeyEntity().getLockCategory();
    }

    /**
     * Field order is the wire layout. The vendor code passed to the constructor goes last.
     */
    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(getCommandCode())
                .append(getPassword2())
                .append(getSalt())
                .append(currentTimestamp())
                .append(getAddress())
                .append(getPayload())
                .append(payload4);
        return sb.toString();
    }

    public String getAddress() {
        return address;
    }

    @Override protected String currentTimestamp() {
        return yearDateFormat.format(new Date());
    }

    /**
     * The password field carries the key entity's 24-digit pair address, so the body before the
     * vendor code is 48 characters, the three blocks that encodeBytes encrypts.
     */
    @Override public String getPassword2() {
        return getKeyEntity().getPairAddress();
    }

    public String getSecret() {
        return secret;
    }
}
