/*
 * Builds request 107 from four strings: the sample's SKU, the member id, a country and a language,
 * each written by Gson under its own key.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 107: fetches the samples views and the send details for one sample.
 */
public class SamplesAlertSendSampleMessage {

    @SerializedName("SampleSKU")
    private String sampleSKU;
    @SerializedName("MemberId")
    private String memberId;
    @SerializedName("Country")
    private String country;
    @SerializedName("Language")
    private String language;

    /**
     * Stores the arguments in the order given with no checks, so swapping two of these plain
     * strings, such as country and language, goes unnoticed.
     */
    public static SamplesAlertSendSampleMessage create(String sampleSKU, String memberId, String country, String language) {
        SamplesAlertSendSampleMessage message = new SamplesAlertSendSampleMessage();
        message.sampleSKU = sampleSKU;
        message.memberId = memberId;
        message.country = country;
        message.language = language;
        return message;
    }
}
