package com.dorsario.lock.sdk.util;

public class StringUtils {
    /**
     * "AABBCC" becomes "AA:BB:CC", the MAC form kept in KeyBean.mac.
     */
    public static String bytesToDigits(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
