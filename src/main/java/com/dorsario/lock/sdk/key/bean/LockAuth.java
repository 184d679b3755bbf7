/*
 * Holds one key authorisation record as it comes from the server in JSON, with Gson mapping keys
 * such as "Cipher" and "UserFromMobile" onto fields. The record can be passed between Android
 * components as a Parcelable. KeyBean's constructor turns it into the app-side key, and HouseBean
 * carries a list of these records. The Parcel constructor and writeToParcel must keep one shared
 * field order.
 */
package com.dorsario.lock.sdk.key.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LockAuth implements Parcelable {

    @Expose
    @SerializedName("Id")
    public String id;

    @Expose
    @SerializedName("Cipher")
    public String cipher;

    @Expose
    @SerializedName("UserFromMobile")
    public String userFromMobile;

    @Expose
    @SerializedName("UserNameFrom")
    public String userFromName;

    @Expose
    @SerializedName("CountryCode")
    public String countryCode;

    @Expose
    @SerializedName("UserTo")
    public String userTo;

    @Expose
    @SerializedName("UserNameTo")
    public String userToName;

    @Expose
    @SerializedName("Alias")
    public String alias;

    @Expose
    @SerializedName("Type")
    public int type;

    @Expose
    @SerializedName("AuthType")
    public int authType;

    @Expose
    @SerializedName("State")
    public int state;

    @Expose
    @SerializedName("StartTime")
    public long startTime;

    @Expose
    @SerializedName("EndTime")
    public long endTime;

    @Expose
    @SerializedName("LockCode")
    public String lockCode;

    @Expose
    @SerializedName("IsShareable")
    public boolean isShareable = false;

    @Expose
    @SerializedName("CreateTime")
    public long createTime;

    @Expose
    @SerializedName("Sort")
    public int sort;

    /**
     * Kept as the int from the JSON; KeyBean maps 0 to isShow false and any other value to true.
     */
    @Expose
    @SerializedName("IsShow")
    public int isShow;

    @Expose
    @SerializedName("IsNeedCheckIn")
    public boolean isNeedCheckIn;

    @SerializedName("GroupId")
    public int groupId;

    @SerializedName("GroupName")
    public String groupName;

    @SerializedName("FeatureBits")
    public int featureBits;

    @SerializedName("FunctionBits")
    public int functionBits;

    @SerializedName("IsLimitOpen")
    public int IsLimitOpen;

    /**
     * Gson uses a no-argument constructor when one exists, so field initialisers such as
     * isShareable = false run before parsing.
     */
    public LockAuth() {
    }

    protected LockAuth(Parcel in) {
        id = in.readString();
        cipher = in.readString();
        userFromMobile = in.readString();
        userFromName = in.readString();
        countryCode = in.readString();
        userTo = in.readString();
        userToName = in.readString();
        alias = in.readString();
        type = in.readInt();
        authType = in.readInt();
        state = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        // isShareable is read after endTime and before lockCode, which matches writeToParcel
        // rather than the order the fields are declared in, and both methods must keep this order.
        isShareable = in.readByte() != 0;
        lockCode = in.readString();
        createTime = in.readLong();
        sort = in.readInt();
        isShow = in.readInt();
        isNeedCheckIn = in.readByte() != 0;

        groupId = in.readInt();
        groupName = in.readString();
        featureBits = in.readInt();
        functionBits = in.readInt();

        // This field comes last in both methods, so the reader and writer still line up.
        IsLimitOpen = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(cipher);
        dest.writeString(userFromMobile);
        dest.writeString(userFromName);
        dest.writeString(countryCode);
        dest.writeString(userTo);
        dest.writeString(userToName);
        dest.writeString(alias);
        dest.writeInt(type);
        dest.writeInt(authType);
        dest.writeInt(state);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeByte((byte) (isShareable ? 1 : 0));
        dest.writeString(lockCode);
        dest.writeLong(createTime);
        dest.writeInt(sort);
        dest.writeInt(isShow);
        dest.writeByte((byte) (isNeedCheckIn ? 1 : 0));

        dest.writeInt(groupId);
        dest.writeString(groupName);
        dest.writeInt(featureBits);
        dest.writeInt(functionBits);

        dest.writeInt(IsLimitOpen);
    }

    /**
     * Parcel.createTypedArrayList in HouseBean uses this creator to rebuild the keys list.
     */
    public static final Creator<LockAuth> CREATOR = new Creator<LockAuth>() {
        @Override
        public LockAuth createFromParcel(Parcel in) {
            return new LockAuth(in);
        }

        @Override
        public LockAuth[] newArray(int size) {
            return new LockAuth[size];
        }
    };
}
