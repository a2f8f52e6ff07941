/*
 * Bundles an event id, the invitation, the invited members and the send methods. The reminder
 * Calendar is turned into API date text when the message is built.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberSendItem;

import java.util.Calendar;
import java.util.List;

/**
 * Request 32: invites members to an event.
 */
public class EventInviteMessage {

    @SerializedName("EventId")
    private int eventId;
    @SerializedName("Invitation")
    private InvitationItem invitationItem;
    @SerializedName("Members")
    private List<MemberSendItem> members;
    @SerializedName("ReminderScheduleDateTime")
    private String reminderScheduleDateTime;
    @SerializedName("Method")
    private int method;
    @SerializedName("MethodApp")
    private int methodApp;

    public static EventInviteMessage create(int eventId, InvitationItem invitationItem, List<MemberSendItem> members, Calendar reminderScheduleDateTime, int method, int methodApp) {
        EventInviteMessage message = new EventInviteMessage();
        message.eventId = eventId;
        message.invitationItem = invitationItem;
        message.members = members;
        // MessageJson.date gives "yyyy-MM-dd HH:mm" in UTC, so 14:30 on a UTC+2 clock goes out as
        // 12:30. A null Calendar stays null and the key is left out.
        message.reminderScheduleDateTime = MessageJson.date(reminderScheduleDateTime);
        message.method = method;
        message.methodApp = methodApp;
        return message;
    }
}
