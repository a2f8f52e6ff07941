/*
 * Pairs a postal code with a search distance. Distance is a primitive and always sent, while a
 * null postal code leaves its key out.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 11: lists the events near a postal code.
 */
public class EventsMessage {

    @SerializedName("PostalCode")
    private String postalCode;
    @SerializedName("Distance")
    private int distance;

    public static EventsMessage create(String postalCode, int distance) {
        EventsMessage message = new EventsMessage();
        message.postalCode = postalCode;
        message.distance = distance;
        return message;
    }
}
