package com.pridalor.nm.model.rest.request;

/**
 * One request to the server: its message, its request number and, for the media requests, the
 * media type id as sub type (also the node level under which a cached reply is kept).
 */
public class RequestObject {

    private final Object message;
    private final int messageType;
    private final Integer subType;

    public RequestObject(Object message, int messageType) {
        this.message = message;
        this.messageType = messageType;
        this.subType = null;
    }

    public RequestObject(Object message, int messageType, int subType) {
        this.message = message;
        this.messageType = messageType;
        this.subType = subType;
    }

    public Object getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * Null when the request was made without one.
     */
    public Integer getSubType() {
        return subType;
    }
}
