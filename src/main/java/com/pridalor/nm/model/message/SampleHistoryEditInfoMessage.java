/*
 * Wraps a whole SentSample as the body of request 109, with Gson nesting the sample's own keys
 * under SentSample.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.rest.response.SentSample;

/**
 * Request 109: changes the shipping details of a sent sample.
 */
public class SampleHistoryEditInfoMessage {

    @SerializedName("SentSample")
    private SentSample sentSample;

    /**
     * Stores the reference it is given, so changes made to that sample before serializing show up
     * in the body.
     */
    public static SampleHistoryEditInfoMessage create(SentSample sentSample) {
        SampleHistoryEditInfoMessage message = new SampleHistoryEditInfoMessage();
        message.sentSample = sentSample;
        return message;
    }
}
