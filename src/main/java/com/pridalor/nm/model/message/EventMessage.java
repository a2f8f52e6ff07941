/*
 * Wraps the new event under the Event key; the EventItem is serialized by MessageJson's rules for
 * its own fields.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;

/**
 * Request 12: creates an event.
 */
public class EventMessage {

    @SerializedName("Event")
    private EventItem event;

    public static EventMessage create(EventItem event) {
        EventMessage message = new EventMessage();
        message.event = event;
        return message;
    }
}
