/*
 * Describes one house as Gson fills it from JSON keys such as "Id" and "Keys", and carries it
 * between Android components as a Parcelable. The raw LockAuth entries arrive in keys, while
 * keyBeanList holds KeyBean objects built from them; both lists travel in the parcel.
 * writeToParcel and the Parcel constructor must list the same fields in the same order, because
 * the parcel stores bare values with no names to match them by.
 */
package com.dorsario.lock.sdk.key.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HouseBean implements Parcelable{
    @SerializedName("Id")
    public String id;
    @SerializedName("Name")
    public String name;
    @SerializedName("BuildingId")
    public String buildingId;
    @SerializedName("BuildingName")
    public String buildingName;
    @SerializedName("FloorId")
    public String floorId;
    @SerializedName("FloorName")
    public String floorName;
    @SerializedName("IsInviting")
    public boolean isInviting = false;
    @SerializedName("IsAdmin")
    public boolean isAdmin = false;
    @SerializedName("KeyCount")
    public int keyCount = 0;
    //该列表中为服务器查询出来，还没处理完的数据
    @SerializedName("Keys")
    public ArrayList<LockAuth> keys = null;
    //该列表为keys中数据，经过进一步处理后的列表
    public ArrayList<KeyBean> keyBeanList = null;
    @SerializedName("Address")
    public String address;

    public String keyIds;

    // 门禁多功能权限字段
    @SerializedName("HouseAuthType")
    public String HouseAuthType;

    @SerializedName("CheckInTime")
    public long CheckInTime;

    @SerializedName("CheckOutTime")
    public long CheckOutTime;

    @SerializedName("ApplyInviteDayLimit")
    public int ApplyInviteDayLimit;


    public HouseBean() {
    }

    protected HouseBean(Parcel in) {
        id = in.readString();
        name = in.readString();
        buildingId = in.readString();
        buildingName = in.readString();
        floorId = in.readString();
        floorName = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isInviting = in.readByte() != 0;
        isAdmin = in.readByte() != 0;
        keyCount = in.readInt();
        // Typed lists are rebuilt with the element type's CREATOR, and a list written as null
        // comes back as null rather than empty, so keys and keyBeanList may still be null after
        // unparcelling.
        keys = in.createTypedArrayList(LockAuth.CREATOR);
        keyBeanList = in.createTypedArrayList(KeyBean.CREATOR);
        address = in.readString();
        keyIds = in.readString();
        HouseAuthType = in.readString();
        CheckInTime = in.readLong();
        CheckOutTime = in.readLong();
        ApplyInviteDayLimit = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(buildingId);
        dest.writeString(buildingName);
        dest.writeString(floorId);
        dest.writeString(floorName);
        dest.writeByte((byte) (isInviting ? 1 : 0));
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeInt(keyCount);
        // Each value here sits at the same position the Parcel constructor reads it from, so a new
        // field has to go in at the matching place in both methods.
        dest.writeTypedList(keys);
        dest.writeTypedList(keyBeanList);
        dest.writeString(address);
        dest.writeString(keyIds);
        dest.writeString(HouseAuthType);
        dest.writeLong(CheckInTime);
        dest.writeLong(CheckOutTime);
        dest.writeInt(ApplyInviteDayLimit);
    }

    public static final Parcelable.Creator<HouseBean> CREATOR = new Parcelable.Creator<HouseBean>() {
        public HouseBean createFromParcel(Parcel in) {
            return new HouseBean(in);
        }

        public HouseBean[] newArray(int size) {
            return new HouseBean[size];
        }
    };

}
