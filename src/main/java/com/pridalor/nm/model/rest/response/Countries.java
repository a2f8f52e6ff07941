/*
 * Holds one country's name and abbreviation, filled by Gson from the members reply and passed
 * between Android components as a Parcelable.
 */
package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A country a member can be given, from the members reply (request 9).
 */
public class Countries implements Parcelable {
    @SerializedName("Name")
    private String name;
    @SerializedName("Abbr")
    private String abbr;

    public Countries() {
    }

    /**
     * Reads name then abbr, the same order writeToParcel writes them; changing one order without
     * the other would swap the two values.
     */
    protected Countries(Parcel in) {
        name = in.readString();
        abbr = in.readString();
    }

    /**
     * Android calls this to rebuild single countries and arrays of them from a Parcel.
     */
    public static final Creator<Countries> CREATOR = new Creator<Countries>() {
        @Override
        public Countries createFromParcel(Parcel in) {
            return new Countries(in);
        }

        @Override
        public Countries[] newArray(int size) {
            return new Countries[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getAbbr() {
        return abbr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(abbr);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
