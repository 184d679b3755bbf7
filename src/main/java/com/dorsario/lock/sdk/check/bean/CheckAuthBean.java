/*
 * Holds the data part of the authorization response: whether the app key is usable, plus a list of
 * services, each with a key and an end time. Gson fills the public fields by their @SerializedName
 * names, and AuthCheckManager caches and re-reads the object as JSON. The Parcelable code lets the
 * same objects pass through Android parcels. Each writeToParcel must write its fields in exactly
 * the order in which the matching Parcel constructor reads them.
 */
package com.dorsario.lock.sdk.check.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证认证状态可用模块
 */
public class CheckAuthBean implements Parcelable {

    @SerializedName("AppKey")
    public AppKeyBean AppKey;
    @SerializedName("Services")
    public List<ServicesBean> Services;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // AppKey is written as a nested Parcelable, and Services follows it as a list; the
        // constructor below reads them back in that order.
        dest.writeParcelable(this.AppKey, flags);
        dest.writeList(this.Services);
    }

    public CheckAuthBean() {}

    protected CheckAuthBean(Parcel in) {
        this.AppKey = in.readParcelable(AppKeyBean.class.getClassLoader());
        // After unparceling, Services is always a fresh ArrayList, and readList adds the entries
        // to it using ServicesBean's class loader.
        this.Services = new ArrayList<ServicesBean>();
        in.readList(this.Services, ServicesBean.class.getClassLoader());
    }

    public static final Creator<CheckAuthBean> CREATOR = new Creator<CheckAuthBean>() {
        @Override
        public CheckAuthBean createFromParcel(Parcel source) {
            return new CheckAuthBean(source);
        }

        @Override
        public CheckAuthBean[] newArray(int size) {
            return new CheckAuthBean[size];
        }
    };

    public static class AppKeyBean implements Parcelable {

        @SerializedName("IsAvailable")
        public boolean IsAvailable;
        @SerializedName("CurrentTime")
        public long CurrentTime;
        @SerializedName("Days")
        public int Days;

        public AppKeyBean() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean is stored as a byte, 1 or 0. The order is IsAvailable, Days,
            // CurrentTime, which differs from the declaration order but matches the constructor
            // below.
            dest.writeByte(this.IsAvailable ? (byte) 1 : (byte) 0);
            dest.writeInt(this.Days);
            dest.writeLong(this.CurrentTime);
        }

        protected AppKeyBean(Parcel in) {
            // Any nonzero byte reads back as true.
            this.IsAvailable = in.readByte() != 0;
            this.Days = in.readInt();
            this.CurrentTime = in.readLong();
        }

        public static final Creator<AppKeyBean> CREATOR = new Creator<AppKeyBean>() {
            @Override
            public AppKeyBean createFromParcel(Parcel source) {
                return new AppKeyBean(source);
            }

            @Override
            public AppKeyBean[] newArray(int size) {
                return new AppKeyBean[size];
            }
        };
    }

    public static class ServicesBean implements Parcelable {

        @SerializedName("CurrentTime")
        public long CurrentTime;
        /**
         * isServiceActive treats this as seconds and multiplies it by 1000 before comparing it
         * with the clock in milliseconds.
         */
        @SerializedName("EndTime")
        public long EndTime;

        @SerializedName("Name")
        public String Name;
        @SerializedName("ServiceKey")
        public String ServiceKey;
        @SerializedName("Days")
        public int Days;

        public ServicesBean() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order CurrentTime, EndTime, Name, ServiceKey, Days must stay identical to the
            // reads in the Parcel constructor.
            dest.writeLong(this.CurrentTime);
            dest.writeLong(this.EndTime);
            dest.writeString(this.Name);
            dest.writeString(this.ServiceKey);
            dest.writeInt(this.Days);
        }

        protected ServicesBean(Parcel in) {
            this.CurrentTime = in.readLong();
            this.EndTime = in.readLong();
            this.Name = in.readString();
            this.ServiceKey = in.readString();
            this.Days = in.readInt();
        }

        public static final Creator<ServicesBean> CREATOR = new Creator<ServicesBean>() {
            @Override
            public ServicesBean createFromParcel(Parcel source) {
                return new ServicesBean(source);
            }

            @Override
            public ServicesBean[] newArray(int size) {
                return new ServicesBean[size];
            }
        };
    }
}
