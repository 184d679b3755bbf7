/*
 * Sends signed POST requests to the SDK's API server. Each request merges a fixed set of device,
 * app and session fields with the caller's fields. It then builds an MD5 signature over the
 * sorted, lowercased parameter string plus a secret, adds it as SignData and hands the map to the
 * parent HttpConnection. A constructor flag picks whether the stored key is sent as ProductKey or
 * AppKey, and whether that key or a fixed constant is used as the signing secret.
 */
package com.dorsario.lock.sdk.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.AppConfig;
import com.dorsario.lock.library.DeviceInfoUtil;
import com.dorsario.lock.library.util.AppHelper;
import com.dorsario.lock.library.util.HttpConnection;
import com.dorsario.lock.sdk.prefs.SdkPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ApiRequest extends HttpConnection {

    private final boolean useProductKey;

    public ApiRequest(String pathUrl, boolean isProductKey) throws IOException {
        // The base URL comes from the terminus.api.url system property when set, otherwise from
        // AppConfig.ONLINE_SERVER(), and pathUrl is appended unchanged.
        super(System.getProperty("terminus.api.url", AppConfig.ONLINE_SERVER() ? "https://api-iot.vendor.example" : "https://testapi-iot.vendor.example") + pathUrl);
        useProductKey = isProductKey;
    }

    @Override
    public String post(Context context, Map<String, String> paramsMap) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.putAll(buildCommonParams(context));
        if (null != paramsMap && paramsMap.size() > 0) {
            // Caller values are added last, so a caller key such as CurrTime replaces the common
            // one.
            params.putAll(paramsMap);
        }

        String signData = buildSignature(params, context);
        // SignData is added after signing, so it is not part of the signed string.
        params.put("SignData", signData);
        if (AppConfig.DEBUG_LOG()) {
            // Only key names are logged, not their values.
            Log.d("HttpUtils", "http params: " + params.keySet());
        }
        return super.post(context, params);
    }

    private String buildSignature(Map<String, String> paramsMap, Context context) throws UnsupportedEncodingException {
        StringBuilder stringBuilder = new StringBuilder();

        String[] keys = new String[paramsMap.size()];
        paramsMap.keySet().toArray(keys);
        // sorting by key
        Arrays.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        for (String key : keys) {
            // Empty keys are skipped and null values become empty strings; for example, {b=2, A=1}
            // yields A=1&b=2&.
            if (!TextUtils.isEmpty(key)) {
                String value = paramsMap.get(key);
                value = (value == null? "" : value);
                stringBuilder.append(key).append("=").append(value).append("&");
            }
        }

        String appSecret;
        if (useProductKey) {
            appSecret = SdkPreferences.getAppKey(context);

        } else {
            appSecret = "YOUR_SIGN_SECRET";
        }
        // Removes the trailing & and appends the secret with no separator; the common parameters
        // guarantee at least one pair, so the removed character is always an &.
        stringBuilder.deleteCharAt(stringBuilder.length()-1).append(appSecret);

        // The whole string, secret included, is lowercased before hashing, so A=1&b=2 with secret
        // K is hashed as a=1&b=2k.
        String beforeSign = stringBuilder.toString().toLowerCase();
        String afterSign = md5Hex(beforeSign.getBytes("UTF-8"));
        if (AppConfig.DEBUG_LOG()) {
            Log.d("HttpUtils", "after sign: " + afterSign);
        }
        return afterSign;
    }

    private String md5Hex(final byte[] s) {
        MessageDigest digest;
        String hash = null;
        try {
            // If MD5 is unavailable, the exception is swallowed and null is returned, which would
            // make SignData null.
            digest = MessageDigest.getInstance("MD5");
            digest.update(s);
            hash = toHex(digest.digest());
        } catch (NoSuchAlgorithmException ignored) {
        }
        return hash;
    }

    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private String toHex(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xF0 before the unsigned shift keeps sign extension out of the index,
            // so byte -1 (0xFF) gives ff and 0x0A gives 0a; a 16-byte MD5 digest becomes 32
            // lowercase hex characters.
            r.append(HEX_CHARS[(b & 0xF0) >>> 4]);
            r.append(HEX_CHARS[b & 0x0F]);
        }
        return r.toString();
    }

    public HashMap<String, String> buildCommonParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ClientType", "0");
        // Whole seconds since the epoch, sent as a decimal string.
        long time = System.currentTimeMillis() / 1000;
        params.put("CurrTime", time + "");
        String id = DeviceInfoUtil.getEquipmentId(context);
        // Falls back to AppHelper's device id when the equipment id is null or empty.
        params.put("EquipmentId", TextUtils.isEmpty(id) ? AppHelper.getFallbackDeviceId() : id);
        params.put("Version", AppHelper.getVersionName(context));
        params.put("SDKVersion", "2.0.0");
        params.put("Lan", getLocaleString(context));
        params.put("PackageName", context.getPackageName());
        // The same stored key is sent under ProductKey or AppKey, depending on the constructor
        // flag.
        if (useProductKey) {
            params.put("ProductKey", SdkPreferences.getAppKey(context));
        } else {
            params.put("AppKey", SdkPreferences.getAppKey(context));
        }
        params.put("Device", Build.MODEL);
        params.put("SystemVersion", Build.VERSION.RELEASE);
        String accessToken = SdkPreferences.getAccessToken(context);
        // When no token is stored, AccessToken is left out rather than sent empty.
        if (!TextUtils.isEmpty(accessToken)) {
            params.put("AccessToken", accessToken);
        }
        return params;
    }

    public static String getLocaleString(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        String lan;
        // For example, language en with country US gives en_US, while no country gives just en.
        if (TextUtils.isEmpty(country)) {
            lan = language;

        } else {
            lan = language + "_" + country;
        }
        return lan;
    }
}
