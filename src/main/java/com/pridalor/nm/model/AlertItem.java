/*
 * Holds one alert as Gson reads it from the server reply and turns its wire values into app forms
 * on demand. The two date strings are parsed only when a getter first asks, and the result is
 * cached in transient fields that Gson neither reads nor writes. The pin flag arrives as an int,
 * with 1 meaning yes. The checked flag is selection state kept only in the app, never sent or
 * received.
 */
package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.libs.Lib;

import java.util.Calendar;
import java.util.List;

/**
 * One alert of the alert list (request 19). The server also sends the "load more" row, marked by
 * MoreAlertsItem.
 */
public class AlertItem {
    @SerializedName("AlertId")
    public int alertId;
    @SerializedName("Title")
    public String title;
    @SerializedName("Text")
    public String text;
    @SerializedName("MoreAlertsItem")
    public boolean moreAlertsItem;
    @SerializedName("BannerFilename")
    public String bannerFilename;
    @SerializedName("BannerWidth")
    public int bannerWidth;
    @SerializedName("BannerHeight")
    public int bannerHeight;
    /**
     * Red, green and blue, 0-255 each.
     */
    @SerializedName("BannerRowColor")
    private List<Integer> bannerRowColor;
    @SerializedName("PinToTopInApp")
    private int pinToTopInApp;
    @SerializedName("CreateDate")
    private String createDate;
    @SerializedName("ExpireDate")
    private String expireDate;
    @SerializedName("Status")
    private Types.AlertStatusType status;

    /**
     * Cached parse of createDate. It stays null until getCreateDate runs with a non-null string.
     */
    private transient Calendar createDateCalendar = null;
    private transient Calendar expireDateCalendar = null;
    private transient boolean checked = false;

    public List<Integer> getBannerRowColor() {
        return bannerRowColor;
    }

    public boolean isPinToTopInApp() {
        // Any value but 1 reads as not pinned. That includes a missing key, which leaves the int
        // at 0.
        return pinToTopInApp == 1;
    }

    public Calendar getCreateDate() {
        // When the parse gives null the cache stays empty, so the next call parses again.
        if (createDateCalendar == null && createDate != null) {
            createDateCalendar = Lib.ApiStringToDate(createDate);
        }
        return createDateCalendar;
    }

    /**
     * "0000-00-00 00:00", "" or no value means the alert does not expire, and this returns null.
     */
    public Calendar getExpireDate() {
        // A "no expiry" value skips parsing every time. A real date is parsed once and then served
        // from the cache.
        if (expireDateCalendar == null && expireDate != null && !expireDate.isEmpty()
                && !expireDate.equals("0000-00-00 00:00")) {
            expireDateCalendar = Lib.ApiStringToDate(expireDate);
        }
        return expireDateCalendar;
    }

    public Types.AlertStatusType getStatus() {
        return status;
    }

    public void setStatus(Types.AlertStatusType status) {
        this.status = status;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
