/*
 * Builds a lock command frame as text and returns its bytes. buildBody joins the command code,
 * pair key, salt, a yearDateFormat timestamp, the address, the payload and the MAC address with
 * its colons removed, then "####". encodeBytes appends a 0x0B character and "|}~" to that body and
 * converts the result with the platform default charset.
 */
package com.dorsario.lock.library.command;

import android.util.Log;

import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.LockCommand;

import java.util.Date;

public class BluetoothCommand extends LockCommand {

    private String macAddress;
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override public byte[] encodeBytes() {
        String body = buildBody();
        body += (char) 0x0B + "|}~";

        if (AppConfig.DEBUG_LOG()) Log.i("BluetoothGatt", "sendData after encode: " + body);

        return body.getBytes();
    }

    @Override protected String buildBody() {
        StringBuilder sb = new StringBuilder(64);
        // macAddress is dereferenced for replace, so it must be non-null before the body is built.
        // A null address, by contrast, is written as the text "null".
        sb.append(getCommandCode())
                .append(getPairKey())
                .append(getSalt())
                .append(currentTimestamp())
                .append(getAddress())
                .append(getPayload())
                .append(macAddress.replace(":", ""))
                .append("####");

        return sb.toString();
    }

    @Override protected String currentTimestamp() {
        return yearDateFormat.format(new Date());
    }

    protected BluetoothCommand() {
        super(null, null);
    }
}
