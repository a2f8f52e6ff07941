/*
 * Names a history entry by its id, together with the member it belongs to. Both are primitive
 * ints, so both keys are always sent.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 88: deletes an entry of a member's history.
 */
public class MemberHistoryDeleteMessage {

    @SerializedName("MemberHistoryId")
    private int memberHistoryId;
    @SerializedName("MemberId")
    private int memberId;

    public static MemberHistoryDeleteMessage create(int memberHistoryId, int memberId) {
        MemberHistoryDeleteMessage message = new MemberHistoryDeleteMessage();
        message.memberHistoryId = memberHistoryId;
        message.memberId = memberId;
        return message;
    }
}
