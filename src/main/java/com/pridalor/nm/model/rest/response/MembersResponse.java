/*
 * Gson fills this from either reply. Request 9 gives the Members list with the countries,
 * languages, prospect states and history choices that go with it, while request 33 gives the
 * Event, whose own Members hold the invitees. Any key a reply leaves out stays null, or 0 for the
 * int.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to the members request (9) and to an event's invitees (33), which lists them in the
 * event's Members.
 */
public class MembersResponse {
    @SerializedName("Members")
    private ArrayList<MemberItem> members;
    @SerializedName("Event")
    private EventItem event;
    @SerializedName("ProspectStates")
    private ArrayList<ProspectState> prospectStates;
    /**
     * An int flag that is 0 when the key is absent.
     */
    @SerializedName("ShowProspectTransparency")
    private int showProspectTransparency;
    /**
     * The JSON key spells URL in capitals, while the Java name does not.
     */
    @SerializedName("FlagBaseURL")
    private String flagBaseUrl;
    @SerializedName("Countries")
    private ArrayList<Countries> countries;
    @SerializedName("Languages")
    private ArrayList<Language> languages;
    /**
     * Declared as a List, unlike the ArrayList fields; Gson fills it with an ArrayList.
     */
    @SerializedName("AddHistories")
    private List<HistoryItemAdd> addHistories;

    public ArrayList<MemberItem> getMembers() {
        return members;
    }

    public EventItem getEvent() {
        return event;
    }

    public ArrayList<ProspectState> getProspectStates() {
        return prospectStates;
    }

    public int getShowProspectTransparency() {
        return showProspectTransparency;
    }

    public String getFlagBaseUrl() {
        return flagBaseUrl;
    }

    public ArrayList<Countries> getCountries() {
        return countries;
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public List<HistoryItemAdd> getAddHistories() {
        return addHistories;
    }
}
