package com.pridalor.nm.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;

import java.util.ArrayList;

/**
 * One banner of the main view, from the JSON array kept in Globals.bannersArrayStr. A banner has
 * either one image (File) or the same image in several sizes (Files).
 */
public class Banner {
    @SerializedName("Url")
    public String mUrl;
    @SerializedName("ExternalWeb")
    public int mExternalWeb;
    @SerializedName("File")
    public String mFile;
    @SerializedName("Files")
    public ArrayList<Files> mFiles;
    @SerializedName("AutoSlideDelaySec")
    public int mAutoSlideDelaySec;
    @SerializedName("BorderLineTop")
    public int mBorderLineTop;
    @SerializedName("BorderLineBottom")
    public int mBorderLineBottom;
    /**
     * Red, green and blue, 0-255 each.
     */
    @SerializedName("BorderLineBottomColor")
    public ArrayList<Integer> mBorderLineBottomColor;

    /**
     * The verified banners when there are any, else the stored ones. Image names without a scheme
     * are taken relative to Branding.bannerImageBaseUrl. Null when there are none or they do not
     * parse.
     */
    public static ArrayList<Banner> getBannerList() {
        String json = Globals.verifiedBannersArrayStr != null ? Globals.verifiedBannersArrayStr : Globals.bannersArrayStr;
        ArrayList<Banner> banners = parse(json);
        if (banners == null || banners.isEmpty()) {
            return null;
        }

        for (Banner banner : banners) {
            banner.mFile = fullUrl(banner.mFile);
            if (banner.mFiles != null) {
                for (Files file : banner.mFiles) {
                    file.mFile = fullUrl(file.mFile);
                }
            }
        }
        return banners;
    }

    /**
     * The main view sizes every banner by the first banner's sizes and shows each banner's file at
     * the chosen position. Banners whose sizes differ from the first sized banner's, or that have a
     * size of 0, are left out; the rest is stored as the verified list.
     */
    public static void verifyBannersSizes(Context context, String bannersArrayStr) {
        ArrayList<Banner> banners = parse(bannersArrayStr);
        if (banners == null) {
            return;
        }

        ArrayList<Banner> verified = new ArrayList<>();
        ArrayList<Files> reference = null;
        for (Banner banner : banners) {
            if (banner.mFiles == null) {
                verified.add(banner);
                continue;
            }
            if (reference == null) {
                if (!hasValidSizes(banner.mFiles)) {
                    continue;
                }
                reference = banner.mFiles;
            } else if (!sameSizes(reference, banner.mFiles)) {
                continue;
            }
            verified.add(banner);
        }

        Globals.setVerifiedBannersArrayStr(context, new Gson().toJson(verified));
    }

    private static ArrayList<Banner> parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, new TypeToken<ArrayList<Banner>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean hasValidSizes(ArrayList<Files> files) {
        if (files.isEmpty()) {
            return false;
        }
        for (Files file : files) {
            if (file == null || file.mBannerWidth <= 0 || file.mBannerHeight <= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameSizes(ArrayList<Files> reference, ArrayList<Files> files) {
        if (files.size() != reference.size()) {
            return false;
        }
        for (int i = 0; i < files.size(); i++) {
            Files file = files.get(i);
            if (file == null || file.mBannerWidth != reference.get(i).mBannerWidth
                    || file.mBannerHeight != reference.get(i).mBannerHeight) {
                return false;
            }
        }
        return true;
    }

    private static String fullUrl(String file) {
        if (file == null || file.isEmpty() || file.contains("://")
                || Branding.bannerImageBaseUrl == null || Branding.bannerImageBaseUrl.isEmpty()) {
            return file;
        }
        return Branding.bannerImageBaseUrl + file;
    }
}
