/*
 * Carries only the id of the member whose history is listed, a primitive int always sent as a
 * number.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 57: lists a member's history.
 */
public class MemberHistoryMessage {

    @SerializedName("MemberId")
    private int memberId;

    public static MemberHistoryMessage create(int memberId) {
        MemberHistoryMessage message = new MemberHistoryMessage();
        message.memberId = memberId;
        return message;
    }
}
