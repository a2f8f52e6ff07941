/*
 * Bundles one invitation for one member with the send methods and an optional template, custom
 * message and drip choice. The reminder time is turned into API date text when the message is
 * built.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.InvitationItem;

import java.util.Calendar;

/**
 * Request 5: invites one recipient to a media item.
 */
public class InviteMessage {

    @SerializedName("Invitation")
    private InvitationItem invitationItem;
    @SerializedName("MemberId")
    private int memberId;
    @SerializedName("ReminderScheduleDateTime")
    private String reminderScheduleDateTime;
    @SerializedName("Method")
    private int method;
    @SerializedName("MethodApp")
    private int methodApp;
    @SerializedName("TemplateId")
    private String templateId;
    @SerializedName("CustomMsg")
    private CustomMsg customMsg;
    @SerializedName("ReminderDripChoice")
    private String reminderDripChoice;

    public static InviteMessage create(InvitationItem invitationItem, int memberId, Calendar reminderScheduleDateTime, int method, int methodApp, String templateId, CustomMsg customMsg, String reminderDripChoice) {
        InviteMessage message = new InviteMessage();
        message.invitationItem = invitationItem;
        message.memberId = memberId;
        // A null Calendar leaves ReminderScheduleDateTime out; otherwise it is "yyyy-MM-dd HH:mm"
        // in UTC, minutes only.
        message.reminderScheduleDateTime = MessageJson.date(reminderScheduleDateTime);
        message.method = method;
        message.methodApp = methodApp;
        // The template, custom message and drip choice are left out of the JSON when null.
        // MemberId, Method and MethodApp are primitives, so they are always sent.
        message.templateId = templateId;
        message.customMsg = customMsg;
        message.reminderDripChoice = reminderDripChoice;
        return message;
    }
}
