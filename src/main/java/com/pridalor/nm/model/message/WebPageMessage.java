/*
 * Asks for a web page by its single PageName string, which create stores exactly as given.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 41: fetches a web page by name.
 */
public class WebPageMessage {

    @SerializedName("PageName")
    private String pageName;

    public static WebPageMessage create(String pageName) {
        WebPageMessage message = new WebPageMessage();
        message.pageName = pageName;
        return message;
    }
}
