package com.pridalor.nm.model;

/**
 * One row of the media list (request 112): its text, the action it opens and the list's icon.
 */
public class MediaList {
    private final String text;
    private final String action;
    private final int sequence;
    private final String imageURL;

    public MediaList(String text, String action, int sequence, String imageURL) {
        this.text = text;
        this.action = action;
        this.sequence = sequence;
        this.imageURL = imageURL;
    }

    public String getText() {
        return text;
    }

    public String getAction() {
        return action;
    }

    public int getSequence() {
        return sequence;
    }

    public String getImageURL() {
        return imageURL;
    }
}
