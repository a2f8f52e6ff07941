/*
 * Pairs a history entry with the member id and its date, which is formatted when the message is
 * built.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.HistoryItemAdd;

import java.util.Calendar;

/**
 * Request 87: adds an entry to a member's history.
 */
public class MemberHistoryAddMessage {

    @SerializedName("History")
    private HistoryItemAdd history;
    @SerializedName("MemberHistoryDate")
    private String date;
    @SerializedName("MemberId")
    private int memberId;

    public static MemberHistoryAddMessage create(HistoryItemAdd history, Calendar date, int memberId) {
        MemberHistoryAddMessage message = new MemberHistoryAddMessage();
        message.history = history;
        // The date goes out as "yyyy-MM-dd HH:mm" in UTC, dropping seconds; a null Calendar leaves
        // MemberHistoryDate out.
        message.date = MessageJson.date(date);
        message.memberId = memberId;
        return message;
    }
}
