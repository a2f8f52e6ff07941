/*
 * Carries the ids of the members to delete as a JSON array of numbers; the list is held, not
 * copied, until serialized.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Request 63: deletes members.
 */
public class MemberDeleteMessage {

    @SerializedName("MemberIds")
    private List<Integer> memberIds;

    public static MemberDeleteMessage create(List<Integer> memberIds) {
        MemberDeleteMessage message = new MemberDeleteMessage();
        message.memberIds = memberIds;
        return message;
    }
}
