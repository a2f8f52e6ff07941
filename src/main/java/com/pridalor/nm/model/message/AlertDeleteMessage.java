/*
 * Builds the alert status request. The single-id factory returns the message with one DELETED
 * entry. The list factory copies each item's id and status name and returns the JSON already built
 * by MessageJson.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Types;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Request 20: sets the status of alerts (READ, UNREAD or DELETED); one alert id alone is deleted.
 */
public class AlertDeleteMessage {

    @SerializedName("Alerts")
    private List<Alert> alerts = new ArrayList<>();

    private static class Alert {
        @SerializedName("AlertId")
        private int alertId;
        @SerializedName("Status")
        private String status;

        Alert(int alertId, String status) {
            this.alertId = alertId;
            this.status = status;
        }
    }

    public static AlertDeleteMessage create(int alertId) {
        AlertDeleteMessage message = new AlertDeleteMessage();
        message.alerts.add(new Alert(alertId, Types.AlertStatusType.DELETED.name()));
        return message;
    }

    /**
     * An item with no status gets a null Status, which Gson leaves out of that entry; an empty
     * list sends "Alerts": [].
     */
    public static JSONObject create(ArrayList<AlertItem> alertItems) {
        AlertDeleteMessage message = new AlertDeleteMessage();
        for (AlertItem item : alertItems) {
            message.alerts.add(new Alert(item.alertId, item.getStatus() == null ? null : item.getStatus().name()));
        }
        return MessageJson.toJson(message);
    }
}
