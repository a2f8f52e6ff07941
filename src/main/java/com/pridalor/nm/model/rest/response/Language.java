/*
 * One language as a name and an abbreviation, parsed by Gson from the members or events reply and
 * passed between Android components through a Parcel.
 */
package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A language, from the members and events replies (requests 9, 11).
 */
public class Language implements Parcelable {
    @SerializedName("Name")
    private String name;
    @SerializedName("Abbr")
    private String abbr;

    public Language() {
    }

    /**
     * Reads the two strings in the order writeToParcel writes them, name first; the reader and the
     * writer must both keep that order.
     */
    protected Language(Parcel in) {
        name = in.readString();
        abbr = in.readString();
    }

    /**
     * The creator Android needs to rebuild languages from a Parcel.
     */
    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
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
