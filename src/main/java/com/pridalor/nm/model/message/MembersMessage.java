package com.pridalor.nm.model.message;

/**
 * Request 9: lists the members.
 */
public class MembersMessage {

    public static MembersMessage create() {
        return new MembersMessage();
    }
}
