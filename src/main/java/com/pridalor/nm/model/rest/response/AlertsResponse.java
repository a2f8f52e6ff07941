package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.AlertItem;

import java.util.List;

/**
 * Reply to the alert list and alert update requests (19, 20).
 */
public class AlertsResponse {
    @SerializedName("Alerts")
    private List<AlertItem> alerts;
    /**
     * Above 0 when the alerts continue the shown list rather than replace it.
     */
    @SerializedName("Append")
    private int append;
    @SerializedName("UnreadAlertCount")
    private int unreadAlertCount;

    public List<AlertItem> getAlerts() {
        return alerts;
    }

    public int getAppend() {
        return append;
    }

    public int getUnreadAlertCount() {
        return unreadAlertCount;
    }
}
