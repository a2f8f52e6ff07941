/*
 * Names the new selfie video by its SelfieMediaId alone, passed as text and stored by create
 * exactly as given.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 100: adds a selfie video.
 */
public class SelfieVideoNewMessage {

    @SerializedName("SelfieMediaId")
    private String selfieMediaId;

    public static SelfieVideoNewMessage create(String selfieMediaId) {
        SelfieVideoNewMessage message = new SelfieVideoNewMessage();
        message.selfieMediaId = selfieMediaId;
        return message;
    }
}
