package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 95: writes a line to the server log; an error line is flagged.
 */
public class ServerLogMessage {

    @SerializedName("Text")
    private String text;
    @SerializedName("IsError")
    private boolean isError;

    public static ServerLogMessage create(String text) {
        return create(text, false);
    }

    public static ServerLogMessage create(String text, boolean isError) {
        ServerLogMessage message = new ServerLogMessage();
        message.text = text;
        message.isError = isError;
        return message;
    }
}
