/*
 * Holds door-unlock authorization data that Gson reads from JSON using the name on each field, and
 * that moves between Android components as a Parcelable. The outer bean nests one DeviceInfo and
 * one AuthInfo, and AuthInfo nests a list of AuthTime ranges. Each class writes its fields to a
 * Parcel, and its Parcel constructor reads them back in the same order. DeviceInfo decodes feature
 * flags from FunctionBits, and AuthInfo derives authorization kinds from its limit fields.
 * Equality of the outer bean is based on the text its nested objects print.
 */
package com.dorsario.lock.sdk.key.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 开锁授权数据
 */

public class TerminusOpenAuthBean implements Parcelable {
    @SerializedName("DeviceInfo")
    public DeviceInfo mDeviceInfo;
    @SerializedName("AuthInfo")
    public AuthInfo mAuthInfo;

    public TerminusOpenAuthBean() {
    }

    /**
     * Reads the two nested objects in the order writeToParcel wrote them. Each class loader lets
     * the parcel rebuild the right type, and a part written as null comes back as null.
     */
    protected TerminusOpenAuthBean(Parcel in) {
        mDeviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        mAuthInfo = in.readParcelable(AuthInfo.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild the bean from a Parcel and to size arrays of it. Parcel finds
     * it only because it is public, static and named CREATOR.
     */
    public static final Parcelable.Creator<TerminusOpenAuthBean> CREATOR = new Parcelable.Creator<TerminusOpenAuthBean>() {
        @Override
        public TerminusOpenAuthBean createFromParcel(Parcel in) {
            return new TerminusOpenAuthBean(in);
        }

        @Override
        public TerminusOpenAuthBean[] newArray(int size) {
            return new TerminusOpenAuthBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here sets the parcel layout, device first and then auth, and must match the
        // Parcel constructor.
        dest.writeParcelable(mDeviceInfo, flags);
        dest.writeParcelable(mAuthInfo, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TerminusOpenAuthBean that = (TerminusOpenAuthBean) o;

        // Two beans are equal when their printed forms match. Every field that DeviceInfo.toString
        // and AuthInfo.toString print takes part, including each AuthTime range in the list.
        return toString() != null ? toString().equals(that.toString()) : that.toString() == null;

    }

    /**
     * A missing part prints as "null"; equals and hashCode call this method.
     */
    @Override
    public String toString() {
        return String.valueOf(mDeviceInfo) + mAuthInfo;
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal beans get equal hash codes.
        return toString() != null ? toString().hashCode() : 0;
    }

    /**
     * Describes one lock device. FunctionBits is read as a bit set by the isSupport and
     * isOncePassword methods.
     */
    public static class DeviceInfo implements Parcelable {
        @SerializedName("DeviceId")
        public String DeviceId;
        @SerializedName("Name")
        public String Name;
        @SerializedName("Mac")
        public String Mac;
        @SerializedName("Secret")
        public String Secret;
        @SerializedName("Location")
        public String Location;
        @SerializedName("Cipher")
        public String Cipher;
        @SerializedName("Type")
        public int Type;
        @SerializedName("FunctionBits")
        public int FunctionBits;

        public DeviceInfo() {

        }

        /**
         * Reads six strings, then Type, then FunctionBits, exactly as writeToParcel writes them.
         * Reordering either side shifts every value that follows.
         */
        protected DeviceInfo(Parcel in) {
            DeviceId = in.readString();
            Name = in.readString();
            Mac = in.readString();
            Secret = in.readString();
            Location = in.readString();
            Cipher = in.readString();
            Type = in.readInt();
            FunctionBits = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(DeviceId);
            dest.writeString(Name);
            dest.writeString(Mac);
            dest.writeString(Secret);
            dest.writeString(Location);
            dest.writeString(Cipher);
            dest.writeInt(Type);
            dest.writeInt(FunctionBits);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
            @Override
            public DeviceInfo createFromParcel(Parcel in) {
                return new DeviceInfo(in);
            }

            @Override
            public DeviceInfo[] newArray(int size) {
                return new DeviceInfo[size];
            }
        };
        /**
         * Each flag test masks a single bit of FunctionBits. For example, FunctionBits 0x06 makes
         * isSupportTalk and isSupportRemote true and the other checks false, while 0 makes every
         * check false.
         */
        public boolean isSupportTalk() {
            return ((FunctionBits & 0x02) != 0);
        }

        public boolean isSupportRemote() {
            return ((FunctionBits & 0x04) != 0);
        }

        public boolean isOncePassword() {
            return ((FunctionBits & 0x08) != 0);
        }

        public boolean isSupportNfcOpen() {
            return ((FunctionBits & 0x10) != 0);
        }

        public boolean isSupportFinger() {
            return ((FunctionBits & 0x20) != 0);
        }

        public boolean isSupportBeacon() {
            return ((FunctionBits & 0x40) != 0);
        }

        public boolean isSupportXinDun() {
            return ((FunctionBits & 0x80) != 0);
        }

        @Override
        public String toString() {
            return "DeviceInfo{" +
                    "DeviceId='" + DeviceId + '\'' +
                    ", Name='" + Name + '\'' +
                    ", Mac='" + Mac + '\'' +
                    ", Secret='" + Secret + '\'' +
                    ", Location='" + Location + '\'' +
                    ", Cipher='" + Cipher + '\'' +
                    ", Type=" + Type +
                    ", FunctionBits=" + FunctionBits +
                    '}';
        }
    }

    /**
     * Authorization terms for one grant. The four predicates compare NumberLimit, TimeLimit and
     * IsSecond against the exact values 0 or 1 only.
     */
    public static class AuthInfo implements Parcelable {
        @SerializedName("AuthId")
        public String AuthId;
        @SerializedName("Time")
        public List<AuthTime> Time;
        @SerializedName("Times")
        public int Times;
        @SerializedName("UseTimes")
        public int UseTimes;
        @SerializedName("NumberLimit")
        public int NumberLimit;
        @SerializedName("TimeLimit")
        public int TimeLimit;
        @SerializedName("IsSecond")
        public int IsSecond;
        @SerializedName("Invalid")
        public boolean Invalid;

        public AuthInfo() {
        }

        /**
         * Read order matches writeToParcel. The time list is rebuilt as an ArrayList through
         * AuthTime.CREATOR, or comes back null if null was written, and Invalid is rebuilt from
         * one byte.
         */
        protected AuthInfo(Parcel in) {
            AuthId = in.readString();
            Time = in.createTypedArrayList(AuthTime.CREATOR);
            Times = in.readInt();
            UseTimes = in.readInt();
            NumberLimit = in.readInt();
            TimeLimit = in.readInt();
            IsSecond = in.readInt();
            Invalid = in.readByte() != 0;
        }

        /**
         * True only when all three limits are 0. With TimeLimit 1, NumberLimit 0 and IsSecond 0,
         * this is false while isSupportTimeAuthor and isSupportTimesAuthor are true.
         */
        public boolean isSupportForeverAuthor() {
            return TimeLimit == 0 && NumberLimit == 0 && IsSecond == 0;
        }

        /**
         * Checks NumberLimit alone, so it is true whenever isSupportForeverAuthor or
         * isSupportTimeAuthor is true.
         */
        public boolean isSupportTimesAuthor() {
            return NumberLimit == 0;
        }

        public boolean isSupportTimeAuthor() {
            return TimeLimit == 1 && NumberLimit == 0 && IsSecond == 0;
        }

        /**
         * Needs both IsSecond and NumberLimit to be 1, so it is never true at the same time as the
         * three author checks, which all need NumberLimit 0.
         */
        public boolean isSupportTimesOpen() {
            return IsSecond == 1 && NumberLimit == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(AuthId);
            dest.writeTypedList(Time);
            dest.writeInt(Times);
            dest.writeInt(UseTimes);
            dest.writeInt(NumberLimit);
            dest.writeInt(TimeLimit);
            dest.writeInt(IsSecond);
            // The boolean goes out as one byte, 1 or 0, and the Parcel constructor reads it back
            // by testing for nonzero.
            dest.writeByte((byte) (Invalid ? 1 : 0));
        }

        public static final Parcelable.Creator<AuthInfo> CREATOR = new Parcelable.Creator<AuthInfo>() {
            @Override
            public AuthInfo createFromParcel(Parcel in) {
                return new AuthInfo(in);
            }

            @Override
            public AuthInfo[] newArray(int size) {
                return new AuthInfo[size];
            }
        };

        @Override
        public String toString() {
            return "AuthInfo{" +
                    "AuthId='" + AuthId + '\'' +
                    ", Time=" + Time +
                    ", Times=" + Times +
                    ", UseTimes=" + UseTimes +
                    ", NumberLimit=" + NumberLimit +
                    ", TimeLimit=" + TimeLimit +
                    ", IsSecond=" + IsSecond +
                    ", Invalid=" + Invalid +
                    '}';
        }
    }

    /**
     * A start and end pair held as longs; the code sets no unit or ordering rule on the two
     * values.
     */
    public static class AuthTime implements Parcelable {
        @SerializedName("StartTime")
        public long StartTime;
        @SerializedName("EndTime")
        public long EndTime;

        public AuthTime() {
        }

        /**
         * Reads StartTime and then EndTime, the order writeToParcel uses.
         */
        protected AuthTime(Parcel in) {
            StartTime = in.readLong();
            EndTime = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(StartTime);
            dest.writeLong(EndTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<AuthTime> CREATOR = new Parcelable.Creator<AuthTime>() {
            @Override
            public AuthTime createFromParcel(Parcel in) {
                return new AuthTime(in);
            }

            @Override
            public AuthTime[] newArray(int size) {
                return new AuthTime[size];
            }
        };

        @Override
        public String toString() {
            return "AuthTime{" +
                    "StartTime=" + StartTime +
                    ", EndTime=" + EndTime +
                    '}';
        }
    }
}
