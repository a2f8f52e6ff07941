package com.pridalor.nm.model.message;

/**
 * Request 13: lists the three-way call helpers.
 */
public class ThreeWayCallMessage {

    public static ThreeWayCallMessage create() {
        return new ThreeWayCallMessage();
    }
}
