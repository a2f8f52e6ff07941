/*
 * Carries only the id of the member to ask, a primitive int that is always sent as a JSON number.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 98: asks a member for missing details.
 */
public class MemberAskForInfo {

    @SerializedName("MemberId")
    private int memberId;

    public static MemberAskForInfo create(int memberId) {
        MemberAskForInfo message = new MemberAskForInfo();
        message.memberId = memberId;
        return message;
    }
}
