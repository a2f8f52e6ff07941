/*
 * Wraps the reply's Helpers array; the list is null, not empty, when the reply has no Helpers key.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.ThreeWayCallItem;

import java.util.List;

/**
 * Reply to the helpers request (13).
 */
public class HelperListResponse {
    @SerializedName("Helpers")
    private List<ThreeWayCallItem> helpers;

    public List<ThreeWayCallItem> getHelpers() {
        return helpers;
    }
}
