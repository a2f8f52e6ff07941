/*
 * Sends just the SelfieMediaId of the changed video; the body matches requests 100 and 101, so
 * only RequestObject's request number tells them apart.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 102: changes a selfie video.
 */
public class SelfieVideoEditMessage {

    @SerializedName("SelfieMediaId")
    private String selfieMediaId;

    public static SelfieVideoEditMessage create(String selfieMediaId) {
        SelfieVideoEditMessage message = new SelfieVideoEditMessage();
        message.selfieMediaId = selfieMediaId;
        return message;
    }
}
