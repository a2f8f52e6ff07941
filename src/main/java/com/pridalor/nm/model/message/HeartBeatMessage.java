package com.pridalor.nm.model.message;

/**
 * Request 93: tells the server the app is in use.
 */
public class HeartBeatMessage {

    public static HeartBeatMessage create() {
        return new HeartBeatMessage();
    }
}
