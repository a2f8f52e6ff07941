/*
 * Holds the MemberHistories array of a member's history as an ArrayList, which stays null when the
 * reply has no such key.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.HistoryItem;

import java.util.ArrayList;

/**
 * Reply to a member's history request (57).
 */
public class MemberHistoriesResponse {
    @SerializedName("MemberHistories")
    private ArrayList<HistoryItem> memberHistories;

    public ArrayList<HistoryItem> getMemberHistories() {
        return memberHistories;
    }
}
