/*
 * Gson fills this from the events reply: the event list with its categories, the languages with a
 * default one, and a few settings sent as text or numbers.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;

import java.util.List;

/**
 * Reply to the events request (11).
 */
public class EventsListResponse {
    @SerializedName("Events")
    private List<EventItem> events;
    @SerializedName("Categories")
    private List<Category> categories;
    @SerializedName("Languages")
    private List<Language> languages;
    @SerializedName("DefaultLanguage")
    private Language defaultLanguage;
    /**
     * Kept as the text the reply sends; it is not parsed into a number here.
     */
    @SerializedName("DistanceInMile")
    private String distanceInMile;
    /**
     * These are int flags, and Gson leaves them at 0 when the reply omits the key.
     */
    @SerializedName("RemindersEnabled")
    private int remindersEnabled;
    /**
     * This key is upper snake case, unlike the others, and must be matched exactly.
     */
    @SerializedName("SHOW_PROSPECT_CONSENT")
    private int showProspectConsent;

    public List<EventItem> getEvents() {
        return events;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getDistanceInMile() {
        return distanceInMile;
    }

    public int getRemindersEnabled() {
        return remindersEnabled;
    }

    public int getShowProspectConsent() {
        return showProspectConsent;
    }
}
