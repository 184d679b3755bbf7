/*
 * Holds one stored lock log entry (record id, time, result code and trace string) and makes it
 * Parcelable so it can pass between Android components. writeToParcel and the parcel constructor
 * handle recordId, createTime, result and data in that same order, so a change to one must be
 * mirrored in the other.
 */
package com.dorsario.lock.library.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class DBKeyLogBean implements Parcelable {

    /**
     * logger 记录Id.保存记录在db时用于标识记录
     */
    public int recordId;
    /**
     * 开锁时间
     */
    public long createTime;
    /**
     * 开锁结果
     */
    public int result;
    /**
     * 日志追踪码
     */
    public String data;

    public DBKeyLogBean() {
    }

    /**
     * Leaves recordId at its default of 0.
     */
    public DBKeyLogBean(long createTime, int result, String data) {
        this.createTime = createTime;
        this.result = result;
        this.data = data;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, otherwise the values come
     * back shifted.
     */
    protected DBKeyLogBean(Parcel in) {
        recordId = in.readInt();
        createTime = in.readLong();
        result = in.readInt();
        data = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordId);
        dest.writeLong(createTime);
        dest.writeInt(result);
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DBKeyLogBean> CREATOR = new Creator<DBKeyLogBean>() {
        @Override
        public DBKeyLogBean createFromParcel(Parcel in) {
            return new DBKeyLogBean(in);
        }

        @Override
        public DBKeyLogBean[] newArray(int size) {
            return new DBKeyLogBean[size];
        }
    };
}
