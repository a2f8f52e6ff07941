/*
 * Holds the grid filters; MediasListMessage serializes this same message for request 112. Any null
 * filter is left out of the JSON rather than sent as null.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 72: fetches the media grid.
 */
public class MediasMessage {

    @SerializedName("Type")
    private String type;
    @SerializedName("Search")
    private String search;
    @SerializedName("Country")
    private String country;
    @SerializedName("Language")
    private String language;

    public static MediasMessage create(String type, String search, String country, String language) {
        MediasMessage message = new MediasMessage();
        message.type = type;
        message.search = search;
        message.country = country;
        message.language = language;
        return message;
    }
}
