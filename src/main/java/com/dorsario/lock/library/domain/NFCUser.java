/*
 * Holds one NFC user entry as five strings and makes it Parcelable so it can be passed between
 * Android components. writeToParcel and the parcel constructor handle index, type, number, enbale
 * and name in that same order. A field added to one must be added at the same position in the
 * other.
 */
package com.dorsario.lock.library.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class NFCUser implements Parcelable {

    public String index;
    public String type;
    public String number;
    public String enbale;
    public String name;
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.index);
        dest.writeString(this.type);
        dest.writeString(this.number);
        dest.writeString(this.enbale);
        dest.writeString(this.name);
    }
    /**
     * Leaves all five fields null.
     */
    public NFCUser() {
    }

    protected NFCUser(Parcel in) {
        this.index = in.readString();
        this.type = in.readString();
        this.number = in.readString();
        this.enbale = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<NFCUser> CREATOR = new Parcelable.Creator<NFCUser>() {
        @Override
        public NFCUser createFromParcel(Parcel source) {
            return new NFCUser(source);
        }

        @Override
        public NFCUser[] newArray(int size) {
            return new NFCUser[size];
        }
    };
}
