package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;

/**
 * A member as listed in the send view: whether it is ticked and, for an event, whether it attends.
 */
public class MemberSendItem extends MemberItem {
    /**
     * Sent with the member list, so the server knows whom to invite.
     */
    @SerializedName("Checked")
    public boolean checked;
    public transient Types.EventAttendingType attending;

    public MemberSendItem() {
    }

    public MemberSendItem(MemberItem other) {
        super(other);
    }
}
