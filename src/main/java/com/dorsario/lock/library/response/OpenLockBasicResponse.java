/*
 * Parses a reply that ends on "PSUCC" or any FAIL. doParse finds the first PSUCC and passes the
 * text from 56 characters before it to parseBody, which slices it into the chip id, battery, auth
 * count, lock category, auth id and a four-character index. getLockCategoryCode turns the category
 * back into a number.
 */
package com.dorsario.lock.library.response;

import com.dorsario.lock.library.Response;

public class OpenLockBasicResponse extends Response {
    private String chipId;
    private int batteryLife;
    private int authCount;
    private String lockCategory;
    private String authId;
    private String macAddressIndex;

    private int localAuthCount;

    public OpenLockBasicResponse(String input) {
        super(input);
    }

    @Override
    protected int doParse(String data) {
        int result = 0;
        int pIndex = data.indexOf("PSUCC");
        // PSUCC at index 0 counts as missing. At index 1 to 55 the result is still 0, but nothing
        // is parsed, so the fields stay null or 0.
        if (pIndex > 0) {
            if (pIndex >= 56) {
                parseBody(data.substring(pIndex - 56));
            }
        } else {
            result = ERROR_DATA_FORMAT;
        }

        return result;
    }

    @Override protected boolean doIsEnd(String data) {
        return data.contains("PSUCC") || data.toUpperCase()
                .contains("FAIL");
    }


    @Override public String toString() {
        return "OpenLockResponse{" +
                "mChipId='" + chipId + '\'' +
                ", mBatteryLife=" + batteryLife +
                ", mAuthCount=" + authCount +
                ", mLockCategory='" + lockCategory + '\'' +
                ", mAuthId='" + authId + '\'' +
                ", mMacAddressIndex='" + macAddressIndex + '\'' +
                ", mLocalAuthCount=" + localAuthCount +
                "} " + super.toString();
    }

    protected void parseBody(String pStr) {
        // Offsets: 0–23 chip id, 24 a single decimal battery digit, 25–26 the auth count in hex
        // ("1A" gives 26), 28 category, 29–52 auth id. The index joins position 27 with positions
        // 53–55. A non-digit battery character throws NumberFormatException.
        chipId = pStr.substring(0, 24);
        batteryLife = Integer.parseInt(pStr.substring(24, 25));
        authCount = Integer.parseInt(pStr.substring(25, 27), 16);
        lockCategory = pStr.substring(28, 29);
        authId = pStr.substring(29, 53);
        macAddressIndex = pStr.substring(27, 28) + pStr.substring(53, 56);
    }

    public String getChipId() {
        return chipId;
    }

    public int getLockCategoryCode() {
        int result = -1;
        try {
            result = Integer.parseInt(lockCategory, 16);
        } catch (Exception ignored) {
        }
        return result;
    }

}
