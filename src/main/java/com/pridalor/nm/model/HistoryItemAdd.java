/*
 * Holds one addable history kind parsed by Gson and passes it between Android components as a
 * Parcelable. The Parcel constructor reads text and then sequence, the order writeToParcel writes
 * them. Any new field has to go into both at the same position.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A kind of history entry the user can add to a member, from the members reply (request 9).
 */
public class HistoryItemAdd implements Parcelable {
    @SerializedName("Text")
    public String text;
    @SerializedName("Sequence")
    public int sequence;

    public HistoryItemAdd() {
    }

    protected HistoryItemAdd(Parcel in) {
        text = in.readString();
        sequence = in.readInt();
    }

    public static final Creator<HistoryItemAdd> CREATOR = new Creator<HistoryItemAdd>() {
        @Override
        public HistoryItemAdd createFromParcel(Parcel in) {
            return new HistoryItemAdd(in);
        }

        @Override
        public HistoryItemAdd[] newArray(int size) {
            return new HistoryItemAdd[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(sequence);
    }

    @Override
    public int describeContents() {
        // 0 tells Android the contents hold no file descriptors.
        return 0;
    }
}
