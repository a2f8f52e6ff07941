/*
 * Carries the id of a call request to poll; it is a primitive, so it is always sent, even when 0.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 18: polls a call request.
 */
public class HelperRequestStatusMessage {

    @SerializedName("RequestId")
    private int requestId;

    public static HelperRequestStatusMessage create(int requestId) {
        HelperRequestStatusMessage message = new HelperRequestStatusMessage();
        message.requestId = requestId;
        return message;
    }
}
