/*
 * Reports one SMS outcome: the int Sent value, the status code's numeric value, the phone number
 * and the message text, each under its own key.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.util.SmsUtil;

/**
 * Request 60: reports the outcome of an SMS.
 */
public class SmsReceiptMessage {

    @SerializedName("Sent")
    private int sent;
    @SerializedName("StatusCode")
    private Integer statusCode;
    @SerializedName("PhoneNumber")
    private String phoneNumber;
    @SerializedName("Message")
    private String message;

    public static SmsReceiptMessage create(int sent, SmsUtil.StatusCode statusCode, String phoneNumber, String text) {
        SmsReceiptMessage message = new SmsReceiptMessage();
        message.sent = sent;
        // The boxed Integer lets a missing status code stay null instead of turning into 0; a code
        // that is present is stored as the number its getValue returns.
        message.statusCode = statusCode == null ? null : statusCode.getValue();
        message.phoneNumber = phoneNumber;
        message.message = text;
        return message;
    }
}
