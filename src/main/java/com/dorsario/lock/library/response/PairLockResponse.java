/*
 * Parses a pairing reply that ends on "MSUCC", "USUCC" or any FAIL. doParse reads a body starting
 * 63 characters before the first SUCC: the inherited 56-character block, then the secret, version
 * and lock type. It then scans the whole frame for a hex serial framed by "@@@", a trailing auth
 * state and a hex pair count after "$$$".
 */
package com.dorsario.lock.library.response;

public class PairLockResponse extends OpenLockResponse {

    private String lockSerialHex;
    private int lockSerialNumber;
    private String pairKey;
    private String secret;
    private String lockVersion;
    private String lockType;
    private int pairCount;
    private String mName;
    /**
     * This is separate from the private authState in OpenLockResponse; doParse here writes only
     * this field.
     */
    private String authState;

    public PairLockResponse(String input) {
        super(input);
    }

    @Override
    protected int doParse(String data) {
        int result = 0;
        // The body is assumed to start 63 characters before the first SUCC. A frame with fewer than
        // 63 characters before SUCC is refused with 100004.
        int pIndex = data.indexOf("SUCC");
        if (pIndex >= 63) {
            int full = pIndex - 63;
            String body = data.substring(full);
            parseBody(body);
            // secret
            secret = body.substring(56, 62);

            try {
                /**
                 *  7-8	模组固件版本(2字节 十六进制字符)
                 *  9-11	锁类型(3字节 十六进制字符)
                 */
                lockVersion = body.substring(67, 69);
                lockType = body.substring(69, 72);
            } catch (Exception e) {
                // 数据过短时使用默认值
                lockVersion = "UnKnow";
                lockType = "0";
            }
            parseLockSerial(data);  // 门锁序列号
            int length = data.length();
            // The tail needs more than 10 characters after the first SUCC's index, and only "00"
            // or "01" is kept.
            if (length > pIndex + 10) {
                String auth = data.substring(data.length() - 2);
                if ("00".equals(auth) || "01".equals(auth)) {
                    authState = auth;
                }
            }

            parsePairCount(data); // 门锁添加次数
        } else {
            result = ERROR_DATA_FORMAT;
        }

        return result;
    }

    private void parseLockSerial(String data) {
        // 17 234517050009 @@@00156078@@@
        if (data.length() >= 81) {
            // The 11 characters after the first "@@@" are accepted only when they end in "@@@".
            // For example, "00156078@@@" gives hex 00156078, which is 1400952. Fewer than 11
            // characters after the marker make substring throw.
            int i = data.indexOf("@@@");
            if (i >= 0) {
                int start = i + "@@@".length();
                int end = start + 11;
                String serial = data.substring(start, end);
                if (serial.endsWith("@@@")) {
                    lockSerialHex = serial.substring(0, 8);
                    lockSerialNumber = Integer.parseInt(lockSerialHex, 16);
                }
            }
        }
    }

    private void parsePairCount(String data) {
        // 17 234517050009 @@@00156078@@@ $$$00000019@@@
        if (data.length() >= 84) {
            int begin = data.indexOf("$$$");
            // The end marker is the first "@@@" after "$$$"; the serial's markers come before it.
            int end = data.indexOf("@@@", begin);
            // With the sample frame, "00000019" is read as hex, giving a pair count of 25. A
            // missing "$$$" leaves begin at -1, and this check rejects it.
            if (begin >= 0 && end > 0 && end > begin) {
                begin += "$$$".length();
                String count = data.substring(begin, end);
                pairCount = Integer.parseInt(count, 16);
            }
        }
    }

    @Override protected boolean doIsEnd(String data) {
        // Unlike in the parent, PSUCC alone does not end the frame; the end markers are MSUCC,
        // USUCC or FAIL.
        return data.contains("MSUCC") || data.contains("USUCC") || data.toUpperCase()
                .contains("FAIL");
    }


    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getLockType() {
        return lockType;
    }

    public String getSecret() {
        return secret;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    @Override public String toString() {
        return "PairLockResponse{" +
                "mName='" + mName + '\'' +
                ", mSecret='" + secret + '\'' +
                ", mLockVersion='" + lockVersion + '\'' +
                ", mLockType='" + lockType + '\'' +
                "} " + super.toString();
    }

    public String getPairKey() {
        return pairKey;
    }

    public void setPairKey(String pairKey) {
        this.pairKey = pairKey;
    }

    public int getLockSerialNumber() {
        return lockSerialNumber;
    }

    public void setLockSerialNumber(int lockSerialNumber) {
        this.lockSerialNumber = lockSerialNumber;
    }
}
