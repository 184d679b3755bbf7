/*
 * Describes a residential site and its houses, read from JSON through the Gson names and passed
 * between Android components as a Parcelable. The houses list drives key counting and key
 * collection. Key collection falls back to the local lock database for any house whose key list is
 * empty.
 */
package com.dorsario.lock.sdk.key.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorsario.lock.sdk.db.LockDatabase;

import java.util.ArrayList;

public class VillageBean implements Parcelable {
    @SerializedName("Id")
    public String id;
    @SerializedName("Name")
    public String name;
    /**
     * A value of -1 marks a coordinate or type that was not set. Because the class has a no-arg
     * constructor, Gson keeps these defaults when the JSON lacks the key.
     */
    @SerializedName("Latitude")
    public float latitude = -1;
    @SerializedName("Longitude")
    public float longitude = -1;
    @SerializedName("ProvinceName")
    public String provinceName;
    @SerializedName("CityName")
    public String cityName;
    @SerializedName("Address")
    public String address;
    @SerializedName("ContactNumber")
    public String contactNumber;
    @SerializedName("Type")
    public int type = -1;
    @SerializedName("Houses")
    public ArrayList<HouseBean> houses = new ArrayList<>();
    @SerializedName(value="IsNeedCheckIn")
    public boolean isNeedCheckIn;
    /**
     * recommend and chooseByUser have no SerializedName, so Gson maps them by their field names.
     * chooseByUser is not written to the parcel, so a copy rebuilt from a parcel holds false.
     */
    public String recommend = "0";
    public boolean chooseByUser;
    public VillageBean() {
    }
    protected VillageBean(Parcel in) {
        id = in.readString();
        name = in.readString();
        latitude = in.readFloat();
        longitude = in.readFloat();
        provinceName = in.readString();
        cityName = in.readString();
        address = in.readString();
        contactNumber = in.readString();
        type = in.readInt();
        // Houses are rebuilt through HouseBean.CREATOR in writeToParcel's order. A list written as
        // null comes back as null, not as an empty list.
        houses = in.createTypedArrayList(HouseBean.CREATOR);
        isNeedCheckIn = in.readByte() != 0;
        recommend = in.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeString(provinceName);
        dest.writeString(cityName);
        dest.writeString(address);
        dest.writeString(contactNumber);
        dest.writeInt(type);
        dest.writeTypedList(houses);
        dest.writeByte((byte) (isNeedCheckIn ? 1 : 0));
        dest.writeString(recommend);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<VillageBean> CREATOR = new Creator<VillageBean>() {
        @Override
        public VillageBean createFromParcel(Parcel in) {
            return new VillageBean(in);
        }
        @Override
        public VillageBean[] newArray(int size) {
            return new VillageBean[size];
        }
    };
    /**
     * Sums keyCount over every house. No houses gives 0, and two houses with counts 2 and 3 give
     * 5.
     */
    public int getKeyCount() {
        int count = 0;
        for (int i = 0; i < houses.size(); i++) {
            count = count + houses.get(i).keyCount;
        }
        return count;
    }
    /**
     * 房屋的keyBeanList为空时，在数据库中查找该房屋的钥匙
     */
    public ArrayList<KeyBean> getAllKeys(Context context) {
        ArrayList<KeyBean> keys = new ArrayList<>();
        for (int i = 0; i < houses.size(); i++) {
            // A null or empty key list triggers a database query by house id; otherwise the
            // in-memory list is used. Each house therefore supplies keys from one source, never
            // both.
            if (houses.get(i).keyBeanList == null || houses.get(i).keyBeanList.size() == 0) {
                keys.addAll(LockDatabase.getInstance(context).queryKeys(houses.get(i).id, true));
            } else {
                keys.addAll(houses.get(i).keyBeanList);
            }
        }
        return keys;
    }
}
