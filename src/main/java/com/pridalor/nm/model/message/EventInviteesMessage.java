/*
 * Wraps one event id. Unlike requests 22 and 31, the id is a String, so it goes out as a JSON
 * string, and a null id drops the key.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 33: lists an event's invitees.
 */
public class EventInviteesMessage {

    @SerializedName("EventId")
    private String eventId;

    public static EventInviteesMessage create(String eventId) {
        EventInviteesMessage message = new EventInviteesMessage();
        message.eventId = eventId;
        return message;
    }
}
