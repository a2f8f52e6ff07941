package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a member's history (request 57).
 */
public class HistoryItem {
    @SerializedName("MemberHistoryId")
    public int memberHistoryId;
    @SerializedName("Message")
    private String message;
    @SerializedName("IsEditable")
    private int isEditable;

    /**
     * Offset of this entry's Delete label in the shown text, set by the details view; -1 = none.
     */
    public int stringIndex = -1;

    public String getMessage() {
        return message;
    }

    public int getIsEditable() {
        return isEditable;
    }
}
