package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 112: fetches the media list.
 */
public class MediasListMessage {

    @SerializedName("Type")
    private String type;
    @SerializedName("Search")
    private String search;
    @SerializedName("Country")
    private String country;
    @SerializedName("Language")
    private String language;

    public static String create(String type, String search, String country, String language) {
        MediasListMessage message = new MediasListMessage();
        message.type = type;
        message.search = search;
        message.country = country;
        message.language = language;
        return MessageJson.GSON.toJson(message);
    }
}
