/*
 * Carries the distributor ids of the helpers to delete. The caller's list is held, not copied, so
 * changes made before serialization are sent.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Request 15: deletes helpers by distributor id.
 */
public class HelperDeleteMessage {

    @SerializedName("DistributorIds")
    private List<String> distributorIds;

    public static HelperDeleteMessage create(List<String> distributorIds) {
        HelperDeleteMessage message = new HelperDeleteMessage();
        message.distributorIds = distributorIds;
        return message;
    }
}
