/*
 * Parses a reply the same way as OpenLockBasicResponse, from the 56 characters before the first
 * PSUCC, and also keeps a trailing two-character auth state. Setters let callers fill the fields
 * without parsing. setLockCategory takes a decimal string and stores it in hex, so
 * getLockCategoryCode reads back the same number.
 */
package com.dorsario.lock.library.response;

import com.dorsario.lock.library.Response;

/**
 * PSUCC下发（包括PSUCC）前的数据内容
 */
public class OpenLockResponse extends Response {

    private String chipId;
    private int batteryLife;
    private int authCount;
    private String lockCategory;
    private String authId;
    private String macAddressIndex;
    /**
     * doParse never sets manager, so setManager must be called before isManaged.
     */
    private String manager; // 00:don't manage

    private int localAuthCount;
    private String authState;

    public OpenLockResponse(String input) {
        super(input);
    }

    @Override
    protected int doParse(String data) {
        int result = 0;
        int pIndex = data.indexOf("PSUCC");
        // An index of 0 counts as absent. Between 1 and 55 nothing is parsed, but the result is
        // still 0.
        if (pIndex > 0) {
            if (pIndex >= 56) {
                parseBody(
                        data.substring(pIndex - 56));
                int length = data.length();
                // A tail is read only when the frame runs more than 10 characters past PSUCC's
                // index; for example, PSUCC at 56 needs a length of at least 67. Only "00" or "01"
                // is kept; anything else leaves authState unchanged.
                if (length > pIndex + "PSUCC".length() * 2) {
                    String auth = data.substring(data.length() - 2);

                    if ("00".equals(auth) || "01".equals(auth)) {
                        authState = auth;
                    }
                }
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
                ", mManager='" + manager + '\'' +
                ", mLocalAuthCount=" + localAuthCount +
                "} " + super.toString();
    }

    /**
     * PairLockResponse also calls this on its own body start, so both parsers share these offsets.
     */
    protected void parseBody(String pStr) {
        chipId = pStr.substring(0, 24);
        batteryLife = Integer.parseInt(pStr.substring(24, 25));
        authCount = Integer.parseInt(pStr.substring(25, 27), 16);
        lockCategory = pStr.substring(28, 29);
        authId = pStr.substring(29, 53);
        macAddressIndex = pStr.substring(27, 28) + pStr.substring(53, 56);
    }

    public void setChipId(String chipId) {
        this.chipId = chipId;
    }

    public void setBatteryLife(int batteryLife) {
        this.batteryLife = batteryLife;
    }

    public void setAuthCount(int authCount) {
        this.authCount = authCount;
    }

    public void setLockCategory(String lockCategory) {
        // A decimal string is required: "10" is stored as "a", which parses back to 10.
        // Non-numeric input throws NumberFormatException.
        this.lockCategory = Integer.toHexString(Integer.parseInt(lockCategory));
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public void setMacAddressIndex(String macAddressIndex) {
        this.macAddressIndex = macAddressIndex;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getChipId() {
        return chipId;
    }

    public int getBatteryLife() {
        return batteryLife;
    }

    public int getAuthCount() {
        return authCount;
    }

    public String getAuthId() {
        return authId;
    }

    public String getMacAddressIndex() {
        return macAddressIndex;
    }

    public int getLockCategoryCode() {
        int result = -1;
        try {
            // A null or non-hex category is caught and leaves the result at -1.
            result = Integer.parseInt(lockCategory, 16);
        } catch (Exception ignored) {
        }
        return result;
    }

    public int getLocalAuthCount() {
        return localAuthCount;
    }

    public void setLocalAuthCount(int localAuthCount) {
        this.localAuthCount = localAuthCount;
    }

    public boolean isManaged() {
        // Any value other than "00", including an empty string, counts as managed. A null manager
        // throws NullPointerException.
        return !manager.equals("00");
    }

}
