/*
 * Sends the address to check as a map of strings, which Gson writes as one object under Address,
 * keyed by whatever the caller put in.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Request 96: checks a shipping address.
 */
public class VerifyAddressMessage {

    @SerializedName("Address")
    private HashMap<String, String> address;

    public static VerifyAddressMessage create(HashMap<String, String> address) {
        VerifyAddressMessage message = new VerifyAddressMessage();
        message.address = address;
        return message;
    }
}
