/*
 * Unlike the other messages, create returns the body already converted to a JSONObject by
 * MessageJson.toJson, with TemplateId, an int MemberId and SelfieMediaId.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * Request 45: fetches the preview of a template.
 */
public class TemplatePreviewMessage {

    @SerializedName("TemplateId")
    private String templateId;
    @SerializedName("MemberId")
    private int memberId;
    @SerializedName("SelfieMediaId")
    private String selfieMediaId;

    /**
     * Callers get back only the JSON, never a TemplatePreviewMessage instance, so nothing can
     * change the fields afterwards.
     */
    public static JSONObject create(String templateId, int memberId, String selfieMediaId) {
        TemplatePreviewMessage message = new TemplatePreviewMessage();
        message.templateId = templateId;
        message.memberId = memberId;
        message.selfieMediaId = selfieMediaId;
        return MessageJson.toJson(message);
    }
}
