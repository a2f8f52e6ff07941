package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to adding or deleting a member history entry (requests 87, 88).
 */
public class MemberUpdatedHistoriesResponse {
    @SerializedName("MemberHistory")
    private MemberHistory memberHistory;

    public MemberHistory getMemberHistory() {
        return memberHistory;
    }
}
