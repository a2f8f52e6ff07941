/*
 * Wraps the changed event under the Event key, in the same shape as request 12, serialized by
 * MessageJson's rules for EventItem.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;

/**
 * Request 23: changes an event.
 */
public class EventModifyMessage {

    @SerializedName("Event")
    private EventItem event;

    public static EventModifyMessage create(EventItem event) {
        EventModifyMessage message = new EventModifyMessage();
        message.event = event;
        return message;
    }
}
