package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 36: looks up the name for a distributor id.
 */
public class IdToNameMessage {

    @SerializedName("Id")
    private String id;

    public static IdToNameMessage create(String id) {
        IdToNameMessage message = new IdToNameMessage();
        message.id = id;
        return message;
    }
}
