package com.pridalor.nm.model.message;

/**
 * Request 92: lists the samples sent.
 */
public class SampleHistoryMessage {

    public static SampleHistoryMessage create() {
        return new SampleHistoryMessage();
    }
}
