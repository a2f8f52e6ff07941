/*
 * Builds the alert list request and returns it as a JSONObject through MessageJson.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Types;

import org.json.JSONObject;

/**
 * Request 19: lists the alerts; with an oldest alert, the page of alerts older than it.
 */
public class AlertListMessage {

    @SerializedName("OldestAlertId")
    private Integer oldestAlertId;
    @SerializedName("ShowDeleted")
    private boolean showDeleted;
    @SerializedName("Filter")
    private String filter;
    @SerializedName("Criteria")
    private String criteria;

    public static JSONObject create(AlertItem oldestAlert, boolean showDeleted, Types.AlertFilterType filter,
                                    String criteria) {
        AlertListMessage message = new AlertListMessage();
        // With no oldest alert, OldestAlertId is null and left out of the JSON.
        message.oldestAlertId = oldestAlert == null ? null : oldestAlert.alertId;
        message.showDeleted = showDeleted;
        // Filter goes out as the constant's name, such as "UNREAD", and a null filter drops the
        // key. ShowDeleted is a primitive, so it is always sent.
        message.filter = filter == null ? null : filter.name();
        message.criteria = criteria;
        return MessageJson.toJson(message);
    }
}
