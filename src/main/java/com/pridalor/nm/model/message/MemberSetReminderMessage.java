/*
 * Pairs a member id with a reminder time, which is turned into API date text when the message is
 * built.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

/**
 * Request 106: sets a member's reminder.
 */
public class MemberSetReminderMessage {

    @SerializedName("MemberId")
    private int memberId;
    @SerializedName("ReminderScheduleDateTime")
    private String reminderScheduleDateTime;

    public static MemberSetReminderMessage create(int memberId, Calendar reminderScheduleDateTime) {
        MemberSetReminderMessage message = new MemberSetReminderMessage();
        message.memberId = memberId;
        // A null Calendar leaves the key out; otherwise the time goes out in UTC to the minute, as
        // "yyyy-MM-dd HH:mm".
        message.reminderScheduleDateTime = MessageJson.date(reminderScheduleDateTime);
        return message;
    }
}
