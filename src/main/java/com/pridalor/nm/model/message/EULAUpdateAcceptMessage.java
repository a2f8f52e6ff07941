/*
 * Wraps the EULA version number being accepted; Version is a primitive, so it is always sent, 0
 * included.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

/**
 * Request 62: accepts a EULA version.
 */
public class EULAUpdateAcceptMessage {

    @SerializedName("Version")
    private int version;

    public static EULAUpdateAcceptMessage create(int version) {
        EULAUpdateAcceptMessage message = new EULAUpdateAcceptMessage();
        message.version = version;
        return message;
    }
}
