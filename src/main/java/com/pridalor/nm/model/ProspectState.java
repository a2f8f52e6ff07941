package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;

/**
 * A prospect state from the members reply. A member's "ProspectState" int matches its value.
 */
public class ProspectState {
    @SerializedName("Value")
    private int value;
    @SerializedName("Label")
    private String label;
    @SerializedName("Image")
    private String image;

    /**
     * A drawable resource for the state; -1 = none, so the image URL is the one shown.
     */
    private int imageDrawable = -1;

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getImage() {
        return image;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }
}
