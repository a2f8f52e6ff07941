/*
 * Holds one media entry parsed from JSON by Gson, together with display flags and icon URLs, and
 * carries it between Android components as a Parcelable. Annotated fields take their JSON keys
 * from the annotation names. The copy constructor, the parcel constructor and writeToParcel each
 * walk the full field set. The parcel pair depends on reading fields in exactly the order they
 * were written. getSelfieVideoUrl assembles the selfie URL on demand from a prefix, the selfie
 * media id and a suffix, and compareTo orders items by sequence.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MediaItem implements Parcelable, Comparable<MediaItem> {
    @SerializedName("MediaId")
    public String mediaId;
    @SerializedName("SelfieMediaId")
    public String selfieMediaId;
    @SerializedName("TemplateId")
    public String templateId;
    @SerializedName("MediaType")
    public String mediaType;
    @SerializedName("VideoType")
    public String videoType;
    @SerializedName("Title")
    public String title;
    @SerializedName("Message")
    public String message;
    @SerializedName("LengthInSec")
    public String lengthInSec;
    @SerializedName("Id")
    public String id;
    @SerializedName("Sequence")
    public int sequence;

    /**
     * Kept private and as ints rather than booleans. The getters and setters pass the value
     * through unchanged, so nothing here limits it to 0 or 1, and callers decide what counts as
     * disabled.
     */
    @SerializedName("ShareDisabled")
    private int shareDisabled;
    @SerializedName("PostDisabled")
    private int postDisabled;

    @SerializedName("PostUrl")
    public String postUrl;
    @SerializedName("PostText")
    public String postText;

    @SerializedName("PostInstagramGraphicFile")
    public String postInstagramGraphicFile;
    @SerializedName("PostInstagramVideoFile")
    public String postInstagramVideoFile;
    @SerializedName("PostInstagramNotAllowedMsg")
    public String postInstagramNotAllowedMsg;

    @SerializedName("ThumbnailUrl")
    public String thumbnailUrl;
    @SerializedName("PostAwsS3FileName")
    public String postAwsS3FileName;
    @SerializedName("PreviewUrl")
    public String previewUrl;
    @SerializedName("ThumbnailHeight")
    public String thumbnailHeight;
    @SerializedName("ThumbnailWidth")
    public String thumbnailWidth;

    @SerializedName("Corporate")
    public int corporate;

    /**
     * Has no JSON name annotation and may stay null. The copy constructor only builds a list when
     * the source has one, and a null list written with writeTypedList comes back null from
     * createTypedArrayList.
     */
    public ArrayList<MediaCategoryItem> categoryItems;

    /**
     * Defaults for items created in code. Both booleans are copied, and each is sent through the
     * parcel as a single byte, 1 for true and 0 for false.
     */
    public boolean isContent = true;
    public boolean hideShareAndPost = false;
    public String plusImageUrl;
    public String editImageUrl;
    public String deleteImageUrl;

    /**
     * Prefix and suffix of the selfie video URL. They are private, so outside this class they
     * change only through their setters.
     */
    private String selfieVideoPreUrl;
    private String selfieVideoUrlArgs;
        // built from the pre-url, selfie media id and args in the getter
    private String selfieVideoUrl;

    public int thumbnailVideoLengthInSec;
    public String selfieVideoNewUrl;

    public MediaItem() {
    }

    /**
     * Copies another item field by field. The category list is rebuilt with a new
     * MediaCategoryItem per entry, so edits to the copy's categories do not reach the source. A
     * new field must be added here as well, or copies will lose it.
     */
    public MediaItem(MediaItem other) {
        mediaId = other.mediaId;
        selfieMediaId = other.selfieMediaId;
        templateId = other.templateId;
        mediaType = other.mediaType;
        videoType = other.videoType;
        title = other.title;
        message = other.message;
        previewUrl = other.previewUrl;
        lengthInSec = other.lengthInSec;
        id = other.id;
        sequence = other.sequence;

        shareDisabled = other.shareDisabled;
        postDisabled = other.postDisabled;

        // A null source list leaves categoryItems null here instead of becoming an empty list.
        if (other.categoryItems != null) {
            categoryItems = new ArrayList<>();
            for (MediaCategoryItem item : other.categoryItems) {
                categoryItems.add(new MediaCategoryItem(item));
            }
        }

        postUrl = other.postUrl;
        postText = other.postText;

        postInstagramGraphicFile = other.postInstagramGraphicFile;
        postInstagramVideoFile = other.postInstagramVideoFile;
        postInstagramNotAllowedMsg = other.postInstagramNotAllowedMsg;

        thumbnailUrl = other.thumbnailUrl;
        postAwsS3FileName = other.postAwsS3FileName;

        isContent = other.isContent;
        plusImageUrl = other.plusImageUrl;
        editImageUrl = other.editImageUrl;
        deleteImageUrl = other.deleteImageUrl;

        selfieVideoUrl = other.selfieVideoUrl;
        selfieVideoPreUrl = other.selfieVideoPreUrl;
        selfieVideoUrlArgs = other.selfieVideoUrlArgs;

        thumbnailVideoLengthInSec = other.thumbnailVideoLengthInSec;
        title = other.title;

        thumbnailHeight = other.thumbnailHeight;
        thumbnailWidth = other.thumbnailWidth;

        corporate  = other.corporate;

        hideShareAndPost = other.hideShareAndPost;
        selfieVideoNewUrl = other.selfieVideoNewUrl;

    }

    /**
     * Rebuilds an item from a parcel written by writeToParcel. Each read must match the type and
     * position of the corresponding write. Adding, removing or reordering a field on one side only
     * shifts every later read and corrupts the result.
     */
    protected MediaItem(Parcel in) {
        mediaId = in.readString();
        selfieMediaId = in.readString();
        templateId = in.readString();
        mediaType = in.readString();
        videoType = in.readString();
        title = in.readString();
        message = in.readString();
        lengthInSec = in.readString();
        id = in.readString();
        sequence = in.readInt();

        shareDisabled = in.readInt();
        postDisabled = in.readInt();

        postUrl = in.readString();
        postText = in.readString();

        postInstagramGraphicFile = in.readString();
        postInstagramVideoFile = in.readString();
        postInstagramNotAllowedMsg = in.readString();

        thumbnailUrl = in.readString();
        postAwsS3FileName = in.readString();
        previewUrl = in.readString();
        thumbnailHeight = in.readString();
        thumbnailWidth = in.readString();

        corporate  = in.readInt();

        categoryItems = in.createTypedArrayList(MediaCategoryItem.CREATOR);
        isContent = in.readByte() != 0;
        plusImageUrl = in.readString();
        editImageUrl = in.readString();
        deleteImageUrl = in.readString();

        selfieVideoPreUrl = in.readString();
        selfieVideoUrlArgs = in.readString();
        selfieVideoUrl = in.readString();
        thumbnailVideoLengthInSec = in.readInt();
        hideShareAndPost = in.readByte() != 0;
        selfieVideoNewUrl = in.readString();
    }

    /**
     * Factory the Android parcel framework looks up by the name CREATOR, both to turn parcels back
     * into items and to allocate arrays of them.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public int getShareDisabled() {
        return shareDisabled;
    }

    public void setShareDisabled(int shareDisabled) {
        this.shareDisabled = shareDisabled;
    }

    public int getPostDisabled() {
        return postDisabled;
    }

    public void setPostDisabled(int postDisabled) {
        this.postDisabled = postDisabled;
    }

    public void setSelfieVideoPreUrl(String selfieVideoPreUrl) {
        this.selfieVideoPreUrl = selfieVideoPreUrl;
    }

    public void setSelfieVideoUrlArgs(String selfieVideoUrlArgs) {
        this.selfieVideoUrlArgs = selfieVideoUrlArgs;
    }

    public String getSelfieVideoPreUrl() {
        return selfieVideoPreUrl;
    }

    public String getSelfieVideoUrlArgs() {
        return selfieVideoUrlArgs;
    }

    /**
     * Rebuilds the URL on every call when selfieMediaId is non-null and non-empty, and stores it
     * in selfieVideoUrl before returning it. For example, prefix "A/", id "42" and suffix "?x"
     * give "A/42?x". With a null or empty id, the stored value is returned unchanged: null, or a
     * URL built earlier or received by copy or parcel.
     */
    public String getSelfieVideoUrl() {
        if (selfieMediaId != null  && !selfieMediaId.isEmpty())
            selfieVideoUrl = selfieVideoPreUrl + selfieMediaId + selfieVideoUrlArgs;
        return selfieVideoUrl;
    }

    @Override
    public String toString() {
        // Debug text only. It prints selfieVideoUrl from the field, so it can be null or stale
        // until getSelfieVideoUrl has run.
        return "MediaItem{" +
                "mediaId='" + mediaId + '\'' +
                ", selfieMediaId='" + selfieMediaId + '\'' +
                ", templateId=" + templateId +
                ", mediaType='" + mediaType + '\'' +
                ", videoType='" + videoType + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", lengthInSec=" + lengthInSec +
                ", id='" + id + '\'' +
                ", sequence=" + sequence +

                ", shareDisabled=" + shareDisabled +
                ", postDisabled=" + postDisabled +

                ", postUrl='" + postUrl + '\'' +
                ", postText='" + postText + '\'' +
                ", postInstagramGraphicFile='" + postInstagramGraphicFile + '\'' +
                ", postInstagramVideoFile='" + postInstagramVideoFile + '\'' +
                ", postInstagramNotAllowedMsg='" + postInstagramNotAllowedMsg + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", postAwsS3FileName='" + postAwsS3FileName + '\'' +
                ", previewUrl='" + previewUrl + '\'' +
                ", thumbnailHeight='" + thumbnailHeight + '\'' +
                ", thumbnailWidth='" + thumbnailWidth + '\'' +

                ", corporate='" + corporate + '\'' +

                ", categoryItems=" + categoryItems +
                ", isContent=" + isContent +

                ", plusImageUrl='" + plusImageUrl + '\'' +
                ", editImageUrl='" + editImageUrl + '\'' +
                ", deleteImageUrl='" + deleteImageUrl + '\'' +
                ", selfieVideoUrl='" + selfieVideoUrl + '\'' +
                ", selfieVideoNewUrl=" + selfieVideoNewUrl + '\'' +
                ", thumbnailVideoLengthInSec=" + thumbnailVideoLengthInSec +
                '}';
    }

    /**
     * Writes the fields in the fixed order the parcel constructor reads them. Booleans go out as
     * bytes and the category list as a typed list. The selfie URL is written as currently stored,
     * not recomputed.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaId);
        dest.writeString(selfieMediaId);
        dest.writeString(templateId);
        dest.writeString(mediaType);
        dest.writeString(videoType);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(lengthInSec);
        dest.writeString(id);
        dest.writeInt(sequence);

        dest.writeInt(shareDisabled);
        dest.writeInt(postDisabled);

        dest.writeString(postUrl);
        dest.writeString(postText);

        dest.writeString(postInstagramGraphicFile);
        dest.writeString(postInstagramVideoFile);
        dest.writeString(postInstagramNotAllowedMsg);

        dest.writeString(thumbnailUrl);
        dest.writeString(postAwsS3FileName);
        dest.writeString(previewUrl);
        dest.writeString(thumbnailHeight);
        dest.writeString(thumbnailWidth);

        dest.writeInt(corporate);

        dest.writeTypedList(categoryItems);
        dest.writeByte((byte) (isContent ? 1 : 0));
        dest.writeString(plusImageUrl);
        dest.writeString(editImageUrl);
        dest.writeString(deleteImageUrl);
        dest.writeString(selfieVideoPreUrl);
        dest.writeString(selfieVideoUrlArgs);
        dest.writeString(selfieVideoUrl);
        dest.writeInt(thumbnailVideoLengthInSec);
        dest.writeByte((byte) (hideShareAndPost ? 1 : 0));
        dest.writeString(selfieVideoNewUrl);
    }

    /**
     * Zero because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Orders items by ascending sequence, so sorting puts lower numbers first: sequence 3 against
     * 5 gives 3 - 5 = -2, placing 3 first. A null argument returns -1, so this item ranks before
     * null. Equal sequences return 0 whatever the other fields hold.
     */
    @Override
    public int compareTo(MediaItem itemCompare) {
        if (itemCompare == null) {
            return -1;
        }

        return this.sequence - itemCompare.sequence;
    }

}
