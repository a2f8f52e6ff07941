/*
 * Holds the event id and the attend flag. Both are primitives, so both keys are always present,
 * with false meaning leave.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 22: attends or leaves an event.
 */
public class EventAttendMessage {

    @SerializedName("EventId")
    private int eventId;
    @SerializedName("Attend")
    private boolean attend;

    public static EventAttendMessage create(int eventId, boolean attend) {
        EventAttendMessage message = new EventAttendMessage();
        message.eventId = eventId;
        message.attend = attend;
        return message;
    }
}
