package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the status of a three-way-call request (request 18).
 */
public class HelperRequestStatusResponse {
    @SerializedName("RequestId")
    private int requestId;
    @SerializedName("DistributorId")
    private String distributorId;
    /**
     * 0 while the request is in progress; any other value is its outcome.
     */
    @SerializedName("RequestStatus")
    private int requestStatus;
    @SerializedName("Text")
    private String text;

    public int getRequestId() {
        return requestId;
    }

    public String getDistributorId() {
        return distributorId;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public String getText() {
        return text;
    }
}
