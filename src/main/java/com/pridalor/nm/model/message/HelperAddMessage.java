/*
 * Wraps the helper to add. Through MessageJson only its annotated fields go out, so the transient
 * call-request state stays on the device.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.ThreeWayCallItem;

/**
 * Request 14: adds a helper.
 */
public class HelperAddMessage {

    @SerializedName("Helper")
    private ThreeWayCallItem helper;

    public static HelperAddMessage create(ThreeWayCallItem helper) {
        HelperAddMessage message = new HelperAddMessage();
        message.helper = helper;
        return message;
    }
}
