/*
 * Sends a sample as a free-form map of strings, which Gson writes as one JSON object under Sample,
 * one property per map entry.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Request 91: sends a sample.
 */
public class SampleSendMessage {

    @SerializedName("Sample")
    private HashMap<String, String> sample;

    public static SampleSendMessage create(HashMap<String, String> sample) {
        SampleSendMessage message = new SampleSendMessage();
        message.sample = sample;
        return message;
    }
}
