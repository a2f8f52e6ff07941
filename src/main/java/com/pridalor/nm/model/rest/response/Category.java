package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * An event category of the events reply (request 11).
 */
public class Category {
    @SerializedName("CategoryName")
    private String categoryName;
    /**
     * A number as text, "0" meaning no.
     */
    @SerializedName("CategoryHideRows")
    private String categoryHideRows;
    /**
     * "1" for a restricted category.
     */
    @SerializedName("Restricted")
    private String restricted;

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryHideRows() {
        return categoryHideRows;
    }

    public String getRestricted() {
        return restricted;
    }
}
