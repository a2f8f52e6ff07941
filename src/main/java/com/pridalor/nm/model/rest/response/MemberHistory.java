package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * A member's latest history fields after a history change, under MemberItem's keys.
 */
public class MemberHistory {
    /**
     * 0 when there is nothing to apply.
     */
    @SerializedName("MemberId")
    private int memberId;
    /**
     * "yyyy-MM-dd HH:mm" in UTC, or "0000-00-00 00:00" for none.
     */
    @SerializedName("MemberHistoryDate")
    private String memberHistoryDate;
    @SerializedName("MemberHistoryStatus")
    private String memberHistoryStatus;
    @SerializedName("MemberHistoryText")
    private String memberHistoryText;

    public int getMemberId() {
        return memberId;
    }

    public String getMemberHistoryDate() {
        return memberHistoryDate;
    }

    public String getMemberHistoryStatus() {
        return memberHistoryStatus;
    }

    public String getMemberHistoryText() {
        return memberHistoryText;
    }
}
