/*
 * Builds the body of request 8 from the alert's int id and a boolean that Gson writes as a JSON
 * true or false under MarkAsRead, both set only through create.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 8: fetches one alert.
 */
public class RetrieveAlertMessage {

    @SerializedName("AlertId")
    private int alertId;
    @SerializedName("MarkAsRead")
    private boolean markAsRead;

    public static RetrieveAlertMessage create(int alertId, boolean markAsRead) {
        RetrieveAlertMessage message = new RetrieveAlertMessage();
        message.alertId = alertId;
        message.markAsRead = markAsRead;
        return message;
    }
}
