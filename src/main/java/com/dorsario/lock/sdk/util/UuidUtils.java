package com.dorsario.lock.sdk.util;

public class UuidUtils {
    /**
     * Upper case, the first 8 characters, padded with '0' to 8.
     */
    public static String normalizeUuid(String uuid) {
        StringBuilder sb = new StringBuilder(uuid == null ? "" : uuid.toUpperCase());
        if (sb.length() > 8) {
            sb.setLength(8);
        }
        while (sb.length() < 8) {
            sb.append('0');
        }
        return sb.toString();
    }
}
