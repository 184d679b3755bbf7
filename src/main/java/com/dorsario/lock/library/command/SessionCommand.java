/*
 * Builds a session command body of code, pair key, salt, payload6, sessionId, payload, keyB,
 * nonce, checksum and "##". It is the only command here with no timestamp in its body.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.LockCommand;

public class SessionCommand extends LockCommand {

    private String payload6;
    private String sessionId;
    private String keyB;
    private String nonce;
    private String checksum;
    private String address;

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(84);
        // StringBuilder writes any null field as the text "null".
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(payload6)
                .append(sessionId)
                .append(getPayload())
                .append(keyB)
                .append(nonce)
                .append(checksum)
                .append("##");
        return sb.toString();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    protected SessionCommand() {
        super(null, null);
    }
}
