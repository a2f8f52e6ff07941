/*
 * Carries only the event id, a primitive int that is always sent as a JSON number.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 31: deletes an event.
 */
public class EventDeleteMessage {

    @SerializedName("EventId")
    private int eventId;

    public static EventDeleteMessage create(int eventId) {
        EventDeleteMessage message = new EventDeleteMessage();
        message.eventId = eventId;
        return message;
    }
}
