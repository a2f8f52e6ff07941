package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;

import java.util.List;

/**
 * Reply to deleting events (request 31): the events deleted.
 */
public class EventDeleteResponse {
    @SerializedName("Events")
    private List<EventItem> events;

    public List<EventItem> getEvents() {
        return events;
    }
}
