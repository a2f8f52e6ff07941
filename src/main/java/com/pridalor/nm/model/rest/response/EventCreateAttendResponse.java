package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.MemberItem;

import java.util.List;

/**
 * Reply to creating, attending and editing an event (requests 12, 22, 23).
 */
public class EventCreateAttendResponse {
    @SerializedName("Text")
    private String text;
    @SerializedName("Event")
    private EventItem event;
    /**
     * Members the new event can be sent to; the app offers to invite when there are any.
     */
    @SerializedName("Members")
    private List<MemberItem> members;

    public String getText() {
        return text;
    }

    public EventItem getEvent() {
        return event;
    }

    public List<MemberItem> getMembers() {
        return members;
    }
}
