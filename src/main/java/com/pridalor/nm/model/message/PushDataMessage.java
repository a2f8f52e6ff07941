/*
 * Holds the body of request 6 as two strings that Gson writes under the keys Token and Data.
 * Nothing in the class but create sets them.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 6: registers the push token.
 */
public class PushDataMessage {

    @SerializedName("Token")
    private String token;
    @SerializedName("Data")
    private String data;

    /**
     * Fills a fresh instance field by field and returns it, with no checks on either string.
     */
    public static PushDataMessage create(String token, String data) {
        PushDataMessage message = new PushDataMessage();
        message.token = token;
        message.data = data;
        return message;
    }
}
