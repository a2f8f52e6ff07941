/*
 * Sends the selfie videos as a list under Medias. Gson writes the list index by index, so the
 * caller builds it in the order the server should store.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.MediaItem;

import java.util.ArrayList;

/**
 * Request 103: stores the order of the selfie videos.
 */
public class SelfieVideoOrderMessage {

    @SerializedName("Medias")
    private ArrayList<MediaItem> medias;

    public static SelfieVideoOrderMessage create(ArrayList<MediaItem> medias) {
        SelfieVideoOrderMessage message = new SelfieVideoOrderMessage();
        message.medias = medias;
        return message;
    }
}
