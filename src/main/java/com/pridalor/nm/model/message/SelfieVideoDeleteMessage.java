/*
 * Holds only the text media id of the selfie video to delete; the body has the same SelfieMediaId
 * shape as the new and edit messages.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 101: deletes a selfie video.
 */
public class SelfieVideoDeleteMessage {

    @SerializedName("SelfieMediaId")
    private String selfieMediaId;

    public static SelfieVideoDeleteMessage create(String selfieMediaId) {
        SelfieVideoDeleteMessage message = new SelfieVideoDeleteMessage();
        message.selfieMediaId = selfieMediaId;
        return message;
    }
}
