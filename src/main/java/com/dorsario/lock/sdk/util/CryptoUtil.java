/*
 * Symmetric encryption helpers using AES in CBC mode with PKCS7 padding and one constant 16-byte
 * IV shared by every call. The key bytes are zero-padded up to a multiple of 16 before use, and
 * the byte-array methods return null when the cipher rejects the key or data. The string variants
 * wrap them with UTF-8 conversion and Base64 coding. Each call builds its own Cipher, so no cipher
 * state is shared between calls.
 */
package com.dorsario.lock.sdk.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final byte[] ivBytes = {0x0a, 0x01, 0x0b, 0x05, 4, 0x0f, 7, 9, 0x17, 3, 1, 6, 8, 0xc, 0x0d, 91};
    /**
     * The IV length matches the 16-byte AES block that CBC requires, and IvParameterSpec copies
     * the bytes, so the shared spec is not changed by use.
     */
    private static final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

    private static byte[] padToBlock(byte[] src) {
        // Pads with zeros to the next multiple of 16: a 10-byte key becomes 16 bytes, 20 becomes
        // 32, and a 16-byte key is returned as the same array. AES accepts only 16, 24 or 32
        // bytes, so a key padded to 48 or more fails at cipher init, and the caller gets null.
        if (src.length % 16 != 0) {
            byte[] dst = new byte[((src.length / 16) + 1) * 16];
            Arrays.fill(dst, (byte) 0x0);
            System.arraycopy(src, 0, dst, 0, src.length);
            return dst;
        } else {
            return src;
        }
    }

    public static byte[] encrypt(byte[] content, byte[] keyBytes) {
        keyBytes = padToBlock(keyBytes);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        // Returns null when doEncrypt logs a cipher failure.
        return doEncrypt("AES/CBC/PKCS7Padding", key, ivSpec, content);
    }

    public static String encryptToBase64(String content, String key) {
        String result = null;
        try {
            byte[] encryptedBytes = encrypt(content.getBytes("utf-8"), key.getBytes("utf-8"));
            // Base64.DEFAULT wraps long output into lines and ends it with a newline, so the
            // result may contain line breaks.
            result = encryptedBytes == null ? null : Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the length bytes starting at offset are decrypted; for CBC that slice must be a
     * multiple of 16, otherwise IllegalBlockSizeException is logged and null is returned.
     */
    public static byte[] decrypt(byte[] data, int offset, int length, byte[] keyBytes) {
        keyBytes = padToBlock(keyBytes);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        return doDecrypt("AES/CBC/PKCS7Padding", key, ivSpec, data, offset, length);
    }

    public static byte[] decryptBytes(byte[] data, byte[] keyBytes) {
        return decrypt(data, 0, data.length, keyBytes);
    }

    public static String decryptFromBase64(String content, String key) {
        String result = null;
        try {
            // Decoding with Base64.DEFAULT accepts the line breaks written by encryptToBase64.
            byte[] encryptedBytes = Base64.decode(content, Base64.DEFAULT);
            byte[] decryptedBytes = decryptBytes(encryptedBytes, key.getBytes("utf-8"));
            // A wrong key usually fails the padding check inside doDecrypt, which gives null here
            // rather than garbled text.
            result = decryptedBytes == null ? null : new String(decryptedBytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each checked cipher failure is logged under the tag AESAlgorithm and becomes a null result;
     * unchecked exceptions still propagate to the caller.
     */
    private static byte[] doEncrypt(String algorithm, SecretKey key, IvParameterSpec ivSpec, byte[] content) {
        byte[] encryptedBytes = null;
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            encryptedBytes = cipher.doFinal(content);
        } catch (NoSuchAlgorithmException noSuchAlgorithm) {
            Log.e("AESAlgorithm",
                    "no cipher getinstance support for " + algorithm);
        } catch (NoSuchPaddingException noSuchPadding) {
            Log.e("AESAlgorithm",
                    "no cipher getinstance support for padding " + algorithm);
        } catch (InvalidKeyException invalidKey) {
            Log.e("AESAlgorithm", "invalid key exception");
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("AESAlgorithm", "invalid algorithm parameter exception");
        } catch (IllegalBlockSizeException e) {
            Log.e("AESAlgorithm", "illegal block size exception");
        } catch (BadPaddingException e) {
            Log.e("AESAlgorithm", "bad padding exception");
        }
        return encryptedBytes;
    }

    private static byte[] doDecrypt(String algorithm, SecretKey key, IvParameterSpec ivSpec, byte[] data, int offset, int length) {
        byte[] decryptedBytes = null;
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            // This doFinal overload reads only the given slice of data and leaves the array itself
            // unchanged.
            decryptedBytes = cipher.doFinal(data, offset, length);
        } catch (NoSuchAlgorithmException noSuchAlgorithm) {
            Log.e("AESAlgorithm",
                    "no cipher getinstance support for " + algorithm);
        } catch (NoSuchPaddingException noSuchPadding) {
            Log.e("AESAlgorithm",
                    "no cipher getinstance support for padding " + algorithm);
        } catch (InvalidKeyException invalidKey) {
            Log.e("AESAlgorithm", "invalid key exception");
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("AESAlgorithm", "invalid algorithm parameter exception");
        } catch (IllegalBlockSizeException e) {
            Log.e("AESAlgorithm", "illegal block size exception");
        } catch (BadPaddingException e) {
            Log.e("AESAlgorithm", "bad padding exception");
        }
        return decryptedBytes;
    }
}
