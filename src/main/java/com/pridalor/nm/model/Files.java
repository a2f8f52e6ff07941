package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;

/**
 * One size of a banner image.
 */
public class Files {
    @SerializedName("File")
    public String mFile;
    @SerializedName("BannerWidth")
    public int mBannerWidth;
    @SerializedName("BannerHeight")
    public int mBannerHeight;
}
