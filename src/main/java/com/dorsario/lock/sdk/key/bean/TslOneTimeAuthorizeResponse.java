/*
 * Carries the result of a one-time authorization, which Gson reads from JSON by the field names
 * and which moves between Android components as a Parcelable.
 */
package com.dorsario.lock.sdk.key.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TslOneTimeAuthorizeResponse implements Parcelable {
    /**
     * 密码
     */
    @SerializedName("Password")
    public String Password;
    /**
     * 位置
     */
    @SerializedName("Location")
    public String Location;
    /**
     * mac地址
     */
    @SerializedName("Mac")
    public String Mac;
    /**
     * 过期时间
     */
    @SerializedName("ExpiredTime")
    public long ExpiredTime;

    /**
     * Reads the three strings and then ExpiredTime in the order writeToParcel writes them. A
     * change to either side needs the same change on the other.
     */
    protected TslOneTimeAuthorizeResponse(Parcel in) {
        Password = in.readString();
        Location = in.readString();
        Mac = in.readString();
        ExpiredTime = in.readLong();
    }

    public static final Creator<TslOneTimeAuthorizeResponse> CREATOR = new Creator<TslOneTimeAuthorizeResponse>() {
        @Override
        public TslOneTimeAuthorizeResponse createFromParcel(Parcel in) {
            return new TslOneTimeAuthorizeResponse(in);
        }

        @Override
        public TslOneTimeAuthorizeResponse[] newArray(int size) {
            return new TslOneTimeAuthorizeResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Password);
        dest.writeString(Location);
        dest.writeString(Mac);
        // ExpiredTime goes last, as a long, after the three strings.
        dest.writeLong(ExpiredTime);
    }
}
