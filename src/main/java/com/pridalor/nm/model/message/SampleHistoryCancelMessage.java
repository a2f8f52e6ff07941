/*
 * Carries the single id of the sample history row to cancel, written by Gson under
 * SampleHistoryId; the id is kept as text, not as a number.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 108: cancels a sent sample.
 */
public class SampleHistoryCancelMessage {

    @SerializedName("SampleHistoryId")
    private String sampleHistoryId;

    public static SampleHistoryCancelMessage create(String sampleHistoryId) {
        SampleHistoryCancelMessage message = new SampleHistoryCancelMessage();
        message.sampleHistoryId = sampleHistoryId;
        return message;
    }
}
