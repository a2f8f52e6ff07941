/*
 * Builds request 89 from a country and a language, the same two keys that request 107 also sends,
 * written by Gson under Country and Language.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 89: fetches the samples views.
 */
public class SamplesMessage {

    @SerializedName("Country")
    private String country;
    @SerializedName("Language")
    private String language;

    public static SamplesMessage create(String country, String language) {
        SamplesMessage message = new SamplesMessage();
        message.country = country;
        message.language = language;
        return message;
    }
}
