/*
 * Wraps the helper being asked for a call. As in request 14, only its annotated fields go out, and
 * Status goes out as its constant name.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.ThreeWayCallItem;

/**
 * Request 16: asks a helper for a call.
 */
public class HelperRequestMessage {

    @SerializedName("Helper")
    private ThreeWayCallItem helper;

    public static HelperRequestMessage create(ThreeWayCallItem helper) {
        HelperRequestMessage message = new HelperRequestMessage();
        message.helper = helper;
        return message;
    }
}
