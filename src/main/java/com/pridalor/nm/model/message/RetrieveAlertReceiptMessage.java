/*
 * Builds the body of request 35 from an alert id and one boolean, so a single message type covers
 * both outcomes: the IsDismiss value picks which of the two is reported.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 35: reports that an alert was shown or dismissed.
 */
public class RetrieveAlertReceiptMessage {

    @SerializedName("AlertId")
    private int alertId;
    @SerializedName("IsDismiss")
    private boolean isDismiss;

    public static RetrieveAlertReceiptMessage create(int alertId, boolean isDismiss) {
        RetrieveAlertReceiptMessage message = new RetrieveAlertReceiptMessage();
        message.alertId = alertId;
        message.isDismiss = isDismiss;
        return message;
    }
}
