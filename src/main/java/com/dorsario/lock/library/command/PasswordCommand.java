/*
 * Builds a password command body of code, pair key, salt, yearDateFormat timestamp, address,
 * payload, the raw password padded to 30 characters, the second password padded to 14, and "00".
 * Both paddings use '#' and leave longer values whole, so the field widths hold only for short
 * inputs.
 */
package com.dorsario.lock.library.command;

import android.text.TextUtils;

import com.dorsario.lock.library.LockCommand;

import java.util.Date;

public class PasswordCommand extends LockCommand {

    private String password2;
    private String rawPassword;
    private String address;

    public String getAddress() {
        return address;
    }

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(94);
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(currentTimestamp())
                .append(getAddress())
                .append(getPayload())
                .append(getPaddedData())
                .append(getPassword())
                .append("00");
        return sb.toString();
    }

    public String getPaddedData() {
        // Only a non-empty value under 30 characters is padded; for example, "1234" gets 26 '#' to
        // reach 30. A null or empty value is returned as is, and StringBuilder then writes a null
        // as "null".
        if (!TextUtils.isEmpty(rawPassword) && rawPassword.length() < 30) {
            StringBuilder sb = new StringBuilder(30);
            sb.append(rawPassword);
            while (sb.length() < 30) {
                sb.append("#");
            }
            return sb.toString();
        } else {
            return rawPassword;
        }
    }

    public String getPassword() {
        // Here a null or empty value still becomes 14 '#', unlike in getPaddedData.
        if (!TextUtils.isEmpty(password2) && password2.length() >= 14) {
            return password2;
        } else {
            StringBuilder sb = new StringBuilder(14);
            if (password2 != null) {
                sb.append(password2);
            }
            while (sb.length() < 14) {
                sb.append("#");
            }
            return sb.toString();
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override protected String currentTimestamp() {
        return yearDateFormat.format(new Date());
    }

    protected PasswordCommand() {
        super(null, null);
    }
}
