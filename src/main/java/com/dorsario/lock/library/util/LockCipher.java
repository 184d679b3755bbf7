/*
 * The lock protocol's ciphers: AES blocks for commands and a digit shift for stored passwords.
 */
package com.dorsario.lock.library.util;

import com.dorsario.lock.sdk.util.HexUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LockCipher {

    /**
     * AES/ECB/NoPadding of 16 characters under a 16-character key, as 32 upper-case hex digits.
     */
    public static String encrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return HexUtils.toHex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("encrypt failed: " + e.getMessage(), e);
        }
    }

    /**
     * Shifts each hex digit up by the key digit at its position, taken round the key, mod 16.
     */
    public static String shiftDigits(String hex, String digits) {
        return shift(hex, digits, 1);
    }

    /**
     * Undoes {@link #shiftDigits}.
     */
    public static String unshiftDigits(String hex, String digits) {
        return shift(hex, digits, -1);
    }

    private static String shift(String hex, String digits, int sign) {
        StringBuilder sb = new StringBuilder(hex.length());
        for (int n = 0; n < hex.length(); n++) {
            int value = Character.digit(hex.charAt(n), 16);
            int step = Character.digit(digits.charAt(n % digits.length()), 10);
            sb.append(Character.toUpperCase(Character.forDigit(((value + sign * step) % 16 + 16) % 16, 16)));
        }
        return sb.toString();
    }
}
