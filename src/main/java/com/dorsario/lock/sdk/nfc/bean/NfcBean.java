package com.dorsario.lock.sdk.nfc.bean;

public class NfcBean {
    public int type;
    public String cipher;
    public String uuid;
    /**
     * Bit flags: 0x1 plain password, 0x2 not yet valid, 0x4 expired.
     */
    public int nfcState;   // 位标志: 0x1 普通密码, 0x2 未生效, 0x4 已过期
    public String floor;
    public String index;
    public String password;
}
