package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to asking a helper for a three-way call (request 16).
 */
public class HelperRequestResponse {
    @SerializedName("DistributorId")
    private String distributorId;
    @SerializedName("RequestId")
    private int requestId;
    /**
     * Seconds to wait before asking for the request's status.
     */
    @SerializedName("StatusRequestDelay")
    private int statusRequestDelay;

    public String getDistributorId() {
        return distributorId;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getStatusRequestDelay() {
        return statusRequestDelay;
    }
}
