/*
 * Wraps the member to add or change under the Member key; the MemberItem is serialized by
 * MessageJson's rules for its fields.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.MemberItem;

/**
 * Request 42: adds or changes a member.
 */
public class MemberModifyMessage {

    @SerializedName("Member")
    private MemberItem member;

    public static MemberModifyMessage create(MemberItem member) {
        MemberModifyMessage message = new MemberModifyMessage();
        message.member = member;
        return message;
    }
}
