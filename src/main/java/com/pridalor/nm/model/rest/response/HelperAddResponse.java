/*
 * Gson fills the added helper and a Text message from the request 14 reply; either one stays null
 * if the reply leaves out its key.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.ThreeWayCallItem;

/**
 * Reply to adding a three-way-call helper (request 14).
 */
public class HelperAddResponse {
    @SerializedName("Helper")
    private ThreeWayCallItem helper;
    @SerializedName("Text")
    private String text;

    public ThreeWayCallItem getHelper() {
        return helper;
    }

    public String getText() {
        return text;
    }
}
