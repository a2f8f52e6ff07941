/*
 * Holds one media group header. Gson fills it, MediasItem's deep copy copies it field by field,
 * and it is flattened to a Parcel to travel between Android components. The copy constructor, the
 * Parcel constructor and writeToParcel each list all thirteen fields. A field added to the class
 * has to go into all three, and into the same position in the last two. Otherwise the copy
 * silently drops it, or the parcel misreads every value after it. Flags such as isSelfieVideo stay
 * ints, as they arrive.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The "Category" object of a media grid group (request 72), parsed by Gson.
 */
public class MediaCategoryItem implements Parcelable {
    @SerializedName("CategoryId")
    public int categoryId;
    @SerializedName("MasterCategoryId")
    public int masterCategoryId;
    @SerializedName("Title")
    public String title;
    @SerializedName("MoreId")
    public int moreId;
    @SerializedName("PlusButton")
    public String plusButton;
    @SerializedName("IsSelfieVideo")
    public int isSelfieVideo;
    @SerializedName("PlusImageUrl")
    public String plusImageUrl;
    @SerializedName("EditImageUrl")
    public String editImageUrl;
    @SerializedName("DeleteImageUrl")
    public String deleteImageUrl;
    @SerializedName("SelfieVideoEditPreUrl")
    public String selfieVideoEditPreUrl;
    @SerializedName("SelfieVideoEditArgsUrl")
    public String selfieVideoEditArgsUrl;
    @SerializedName("SelfieVideoNewUrl")
    public String selfieVideoNewUrl;
    @SerializedName("ThumbnailVideoLengthInSec")
    public int thumbnailVideoLengthInSec;

    /**
     * Gson uses this constructor, so fields missing from the JSON keep Java defaults: 0 for ints
     * and null for strings.
     */
    public MediaCategoryItem() {
    }

    /**
     * Every field is a primitive or an immutable String, so the copy shares no mutable state with
     * other. A null argument throws NullPointerException.
     */
    public MediaCategoryItem(MediaCategoryItem other) {
        categoryId = other.categoryId;
        masterCategoryId = other.masterCategoryId;
        title = other.title;
        moreId = other.moreId;
        plusButton = other.plusButton;
        isSelfieVideo = other.isSelfieVideo;
        plusImageUrl = other.plusImageUrl;
        editImageUrl = other.editImageUrl;
        deleteImageUrl = other.deleteImageUrl;
        selfieVideoEditPreUrl = other.selfieVideoEditPreUrl;
        selfieVideoEditArgsUrl = other.selfieVideoEditArgsUrl;
        selfieVideoNewUrl = other.selfieVideoNewUrl;
        thumbnailVideoLengthInSec = other.thumbnailVideoLengthInSec;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected MediaCategoryItem(Parcel in) {
        // Ints and strings alternate here, so a read of the wrong type, or one out of place,
        // shifts every later field.
        categoryId = in.readInt();
        masterCategoryId = in.readInt();
        title = in.readString();
        moreId = in.readInt();
        plusButton = in.readString();
        isSelfieVideo = in.readInt();
        plusImageUrl = in.readString();
        editImageUrl = in.readString();
        deleteImageUrl = in.readString();
        selfieVideoEditPreUrl = in.readString();
        selfieVideoEditArgsUrl = in.readString();
        selfieVideoNewUrl = in.readString();
        thumbnailVideoLengthInSec = in.readInt();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
     * newArray supplies typed arrays.
     */
    public static final Creator<MediaCategoryItem> CREATOR = new Creator<MediaCategoryItem>() {
        @Override
        public MediaCategoryItem createFromParcel(Parcel in) {
            return new MediaCategoryItem(in);
        }

        @Override
        public MediaCategoryItem[] newArray(int size) {
            return new MediaCategoryItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is not used. A null string passes through writeString and comes back null from
        // readString.
        dest.writeInt(categoryId);
        dest.writeInt(masterCategoryId);
        dest.writeString(title);
        dest.writeInt(moreId);
        dest.writeString(plusButton);
        dest.writeInt(isSelfieVideo);
        dest.writeString(plusImageUrl);
        dest.writeString(editImageUrl);
        dest.writeString(deleteImageUrl);
        dest.writeString(selfieVideoEditPreUrl);
        dest.writeString(selfieVideoEditArgsUrl);
        dest.writeString(selfieVideoNewUrl);
        dest.writeInt(thumbnailVideoLengthInSec);
    }

    @Override
    public int describeContents() {
        // 0 tells Android the contents hold no file descriptors.
        return 0;
    }
}
