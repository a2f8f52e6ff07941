package com.pridalor.nm.model.message;

/**
 * Request 112: fetches the media list. Its message holds the same keys as the grid's (72).
 */
public class MediasListMessage {

    public static String create(String type, String search, String country, String language) {
        return MessageJson.GSON.toJson(MediasMessage.create(type, search, country, language));
    }
}
