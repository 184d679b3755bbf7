/*
 * Models one lock key in the form the app works with. It is built from a server LockAuth record,
 * from an NFC record, or as the shared EMPTY placeholder, and it can be passed between components
 * as a Parcelable. The capability checks read bits from flag and keyFlag, and the two comparators
 * order lists by signal strength or by the server sort value. equals and hashCode both rest on
 * toString, so only the fields printed there decide whether two keys match. The enable, rowId and
 * nested NfcState values are kept only in memory and are not written to a parcel.
 */
package com.dorsario.lock.sdk.key.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorsario.lock.sdk.nfc.bean.NfcBean;

import java.util.Comparator;

public class KeyBean implements Parcelable {

    public String id;
    public String name;
    public String cipher;
    public String mac;
    public boolean isBLEDevice = false;
    /**
     * An initial -1 means no signal reading has been stored yet, and KeyBeanComparable sorts on
     * this value.
     */
    public int rssi = -1;

    public int type = -1;
    public boolean isTerminusKey = false;
    public boolean isShareable = false;
    public int authType = -1;
    public long startTime = -1;
    public long endTime = -1;

    public String houseId;
    public String userFrom;
    public String userFromName;

    public int remoteSort; //decide the key order
    public int remoteState; //remote Hub enable state
    public String remoteChipId; //remote Chip ID

    public long createTime = -1;
    public boolean isShow = false;

    /**
     * flag and keyFlag are bit sets read by the isSupport and isOncePassword methods, and several
     * capabilities can be turned on by a bit in either field.
     */
    public long flag;
    public int keyFlag;

    /**
     * enable, mNfcState and rowId are not parcelled, so a bean rebuilt from a Parcel gets enable
     * true, a fresh NfcState and rowId 0.
     */
    public boolean enable = true;
    public NfcState mNfcState = new NfcState();

    public int rowId;

    //防TalkBack锁
    public boolean isNeedCheckIn = false;

    // 是否为Doc Security锁
    public boolean isDSOpened = false;

    // 锁是否为JustGo+锁或者板型是否为iRayner
    public boolean keyChainProduct=false;

    // 功能点集合
    public int featureBits;
    public int functionBits;

    // 锁组和布防模式相关的字段
    public int groupId;
    public String groupName;
    public int IsLimitOpen;

    /**
     * Only createEmpty calls this, always with -1, so beans made by createEmpty and
     * createFromNfcBean share that row id.
     */
    private KeyBean(int rowId) {
        this.rowId = rowId;
    }

    public KeyBean(){
    }

    /**
     * Copies a server record and renames fields on the way: alias becomes name, userFromMobile
     * becomes userFrom, sort becomes remoteSort, state becomes remoteState and lockCode becomes
     * remoteChipId. The int isShow becomes a boolean, with 0 giving false and any other value
     * true. mac, houseId, flag, keyFlag, isDSOpened and keyChainProduct are not set here and keep
     * their defaults. key must not be null.
     */
    public KeyBean(LockAuth key){
        this.id = key.id;
        this.name = key.alias;
        this.cipher = key.cipher;
        this.isShareable = key.isShareable;
        this.type = key.type;
        this.authType = key.authType;
        this.startTime = key.startTime;
        this.endTime = key.endTime;
        this.userFrom = key.userFromMobile;
        this.userFromName = key.userFromName;
        this.remoteSort = key.sort;
        this.remoteState = key.state;
        this.remoteChipId = key.lockCode;
        this.createTime = key.createTime;
        this.isShow = (key.isShow != 0);
        this.isNeedCheckIn = key.isNeedCheckIn;

        this.groupId = key.groupId;
        this.groupName = key.groupName;

        this.featureBits = key.featureBits;
        this.functionBits = key.functionBits;

        this.IsLimitOpen = key.IsLimitOpen;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, because a mismatch would shift
     * every later value into the wrong field.
     */
    protected KeyBean(Parcel in) {
        id = in.readString();
        name = in.readString();
        cipher = in.readString();
        mac = in.readString();
        isBLEDevice = in.readByte() != 0;
        rssi = in.readInt();
        type = in.readInt();
        isTerminusKey = in.readByte() != 0;
        isShareable = in.readByte() != 0;
        authType = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        houseId = in.readString();
        userFrom = in.readString();
        userFromName = in.readString();
        remoteSort = in.readInt();
        remoteState = in.readInt();
        remoteChipId = in.readString();
        createTime = in.readLong();
        isShow = in.readByte() != 0;
        flag = in.readLong();
        keyFlag = in.readInt();

        featureBits = in.readInt();
        functionBits = in.readInt();

        isNeedCheckIn = in.readByte() != 0;

        //Doc Security
        isDSOpened = in.readByte() != 0;

        keyChainProduct = in.readByte() != 0;

        groupId = in.readInt();
        groupName = in.readString();
        IsLimitOpen = in.readInt();
    }

    /**
     * Removes every colon from mac, so "12:AB:34" becomes "12AB34". A null or empty mac is
     * returned unchanged.
     */
    public String getNoColonMac() {
        String result = this.mac;
        if(!TextUtils.isEmpty(result)) {
            result = result.replaceAll(":", "");
        }
        return result;
    }

    /**
     * Returns null when nfcBean is null. Otherwise the new bean has rowId -1, is shown and
     * enabled, and takes cipher and type from the NFC record. It also copies password, uuid,
     * index, floor and state into its own NfcState object.
     */
    public static KeyBean createFromNfcBean(NfcBean nfcBean, String mac) {
        KeyBean key = null;
        if (nfcBean != null) {
            key = KeyBean.createEmpty();
            key.mac = mac;
            key.cipher = nfcBean.cipher;
            key.type = nfcBean.type;
            key.isShow = true;
            key.enable = true;
            key.mNfcState.password = nfcBean.password;
            key.mNfcState.uuid = nfcBean.uuid;
            key.mNfcState.index = nfcBean.index;
            key.mNfcState.floor = nfcBean.floor;
            key.mNfcState.nfcState = nfcBean.nfcState;
        }
        return key;
    }

    /**
     * Resets the identity and validity fields in place. type and authType become 0 rather than the
     * -1 they start with, while name, flags, createTime and mNfcState are left as they were.
     */
    public void clear() {
        this.id = null;
        this.rowId = -1;
        this.mac = null;
        this.cipher = null;
        this.type = 0;
        this.authType = 0;
        this.startTime = -1;
        this.endTime = -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        KeyBean keyBean = (KeyBean) o;

        // Compares the toString output, so rssi, rowId, enable, isShow, createTime, remoteState,
        // remoteChipId, isNeedCheckIn and mNfcState never affect equality.
        return toString() != null ? toString().equals(keyBean.toString()) : keyBean.toString() == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal beans get equal hashes as long as
        // neither bean changes between the calls.
        return toString() != null ? toString().hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(cipher);
        dest.writeString(mac);
        dest.writeByte((byte) (isBLEDevice ? 1 : 0));
        dest.writeInt(rssi);
        dest.writeInt(type);
        dest.writeByte((byte) (isTerminusKey ? 1 : 0));
        dest.writeByte((byte) (isShareable ? 1 : 0));
        dest.writeInt(authType);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(houseId);
        dest.writeString(userFrom);
        dest.writeString(userFromName);
        dest.writeInt(remoteSort);
        dest.writeInt(remoteState);
        dest.writeString(remoteChipId);
        dest.writeLong(createTime);
        dest.writeByte((byte) (isShow ? 1 : 0));
        dest.writeLong(flag);
        dest.writeInt(keyFlag);
        dest.writeInt(featureBits);
        dest.writeInt(functionBits);

        dest.writeByte((byte) (isNeedCheckIn ? 1 : 0));
        //Doc Security
        dest.writeByte((byte) (isDSOpened ? 1 : 0));

        dest.writeByte((byte) (keyChainProduct ? 1 : 0));

        dest.writeInt(groupId);
        dest.writeString(groupName);
        dest.writeInt(IsLimitOpen);
    }

    public static final Parcelable.Creator<KeyBean> CREATOR = new Parcelable.Creator<KeyBean>() {
        public KeyBean createFromParcel(Parcel in) {
            return new KeyBean(in);
        }

        public KeyBean[] newArray(int size) {
            return new KeyBean[size];
        }
    };

    @Override
    public String toString() {
        // Any field added to this string becomes part of equals and hashCode, since both are built
        // from it.
        return "KeyBean{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", cipher='" + cipher + '\'' +
                ", mac='" + mac + '\'' +
                ", isBLEDevice=" + isBLEDevice +
                ", type=" + type +
                ", isTerminusKey=" + isTerminusKey +
                ", isShareable=" + isShareable +
                ", authType=" + authType +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", houseId='" + houseId + '\'' +
                ", userFrom='" + userFrom + '\'' +
                ", userFromName='" + userFromName + '\'' +
                ", remoteSort=" + remoteSort +
                ", flag=" + flag +
                ", keyFlag=" + keyFlag +
                ", featureBits=" + featureBits +
                ", functionBits=" + functionBits +
                ", groupId=" + groupId +
                ", groupName='" + groupName + '\'' +
                ", IsLimitOpen=" + IsLimitOpen +
                '}';
    }

    /**
     * This is one shared instance with rowId -1, so calling clear or release on it changes it for
     * every holder.
     */
    public static final KeyBean EMPTY = KeyBean.createEmpty();

    private static KeyBean createEmpty() {
        return new KeyBean(-1);
    }

    /**
     * Clears the key fields and swaps in a new NfcState, so this bean no longer holds the NFC
     * values it had before.
     */
    public void release() {
        clear();
        mNfcState = new NfcState();
    }


    /**
     * Holds NFC values for a key. createFromNfcBean fills nfcState, password, floor, index and
     * uuid, and the remaining fields start at null, false and 0.
     */
    public static class NfcState implements Parcelable {
        public int nfcState;
        public String password;
        public String floor;
        public String index;
        public String uuid;
        public String errorMessage;
        public boolean openDoorSuccess;
        public long openDoorStartTime;
        public long openDoorEndTime;


        /**
         * Reads fields in the same order that writeToParcel below writes them.
         */
        protected NfcState(Parcel in) {
            nfcState = in.readInt();
            password = in.readString();
            floor = in.readString();
            index = in.readString();
            uuid = in.readString();
            errorMessage = in.readString();
            openDoorSuccess = in.readByte() != 0;
            openDoorStartTime = in.readLong();
            openDoorEndTime = in.readLong();
        }

        public NfcState() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(nfcState);
            dest.writeString(password);
            dest.writeString(floor);
            dest.writeString(index);
            dest.writeString(uuid);
            dest.writeString(errorMessage);
            dest.writeByte((byte) (openDoorSuccess ? 1 : 0));
            dest.writeLong(openDoorStartTime);
            dest.writeLong(openDoorEndTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<NfcState> CREATOR = new Parcelable.Creator<NfcState>() {
            @Override
            public NfcState createFromParcel(Parcel in) {
                return new NfcState(in);
            }

            @Override
            public NfcState[] newArray(int size) {
                return new NfcState[size];
            }
        };
    }

    /**
     * Each check tests one bit mask. For example, flag 0x06 has bits 0x02 and 0x04 set, so
     * isSupportTalk and isSupportRemote both return true.
     */
    public boolean isSupportTalk() {
        return (this.flag & 0x02) != 0;
    }

    public boolean isSupportRemote() {
        // Returns true if bit 0x04 of flag or bit 0x80 of keyFlag is set, so a keyFlag of 0x80 is
        // enough even when flag is 0.
        return (this.flag & 0x04) != 0 || (keyFlag & 0x80) != 0;
    }

    public boolean isOncePassword() {
        return (this.flag & 0x08) != 0 || (keyFlag & 0x40) != 0;
    }

    public boolean isSupportNfcOpen() {
        return (this.flag & 0x10) != 0 || (keyFlag & 0x01) != 0;
    }

    public boolean isSupportFinger() {
        // Here the keyFlag bit is 0x02 while the flag bit is 0x20, because each capability uses
        // different masks in the two fields.
        return (keyFlag & 0x02) != 0 || (this.flag & 0x20) != 0;
    }

    public boolean isSupportBeacon() {
        return (keyFlag & 0x08) != 0 || (this.flag & 0x80) != 0;
    }

    public boolean isSupportXinDun() {
        return (keyFlag & 0x10) != 0 || (this.flag & 0x100) != 0;
    }



    public static class KeyBeanComparable implements Comparator<KeyBean> {
        public int compare(KeyBean obj1, KeyBean obj2) {
            // Sorts in ascending order by rssi: for -70 and -50 the result is -20, so the -70 key
            // comes first.
            return obj1.rssi - obj2.rssi;
        }
    }

    public static class PublicKeyBeanComparable implements Comparator<KeyBean> {
        public int compare(KeyBean obj1, KeyBean obj2) {
            // Sorts in ascending order by remoteSort, which is the server Sort value copied in the
            // LockAuth constructor, so a key with sort 1 comes before one with sort 3.
            return obj1.remoteSort - obj2.remoteSort;
        }
    }
}
