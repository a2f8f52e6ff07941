/*
 * Static lookups that never throw on odd JSON. Every read goes through the opt accessors, so a
 * missing key or a value of the wrong type becomes null, then "" or an empty list. Countries are
 * keyed by abbreviation, so a lookup by name scans every key in turn. If two countries share a
 * name, the first one in the JSONObject's key order wins. The state lookups first find the country
 * object by its abbreviation through getStates, then walk its "States" array.
 */
package com.pridalor.nm.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Lookups in the "Country" object of the countries reply (request 73), shaped
 * {"US": {"Name": "United States", "States": [{"Name": "Alabama", "Abbr": "AL"}, ...]}, ...}.
 * A country without states has no "States" array. Unknown names and abbreviations give "".
 */
public class Country {

    /**
     * Country names sorted, with the default country first when it is known.
     */
    public static ArrayList<String> getCountryNameStrings(JSONObject countries, String defaultCountryAbbr) {
        ArrayList<String> names = new ArrayList<>();
        if (countries == null) {
            return names;
        }
        Iterator<String> keys = countries.keys();
        while (keys.hasNext()) {
            // A value that is not an object, or that has no "Name", gives "" and is skipped.
            String name = getName(countries.optJSONObject(keys.next()));
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        // String order is case-sensitive, so every uppercase letter sorts before any lowercase
        // one.
        Collections.sort(names);

        String defaultName = getCountryNameFromAbbr(defaultCountryAbbr, countries);
        // remove returns false when the default name is not in the list, and then nothing is
        // inserted. For example, a default of "US" moves "United States" from its sorted place to
        // index 0, with no duplicate left behind.
        if (!defaultName.isEmpty() && names.remove(defaultName)) {
            names.add(0, defaultName);
        }
        return names;
    }

    public static String getCountryNameFromAbbr(String countryAbbr, JSONObject countries) {
        if (countries == null || countryAbbr == null) {
            return "";
        }
        return getName(countries.optJSONObject(countryAbbr));
    }

    public static String getCountryAbbrFromName(String countryName, JSONObject countries) {
        if (countries == null || countryName == null) {
            return "";
        }
        Iterator<String> keys = countries.keys();
        while (keys.hasNext()) {
            String abbr = keys.next();
            // Calling equals on countryName, which is known to be non-null, keeps an entry with no
            // name from matching.
            if (countryName.equals(getName(countries.optJSONObject(abbr)))) {
                return abbr;
            }
        }
        return "";
    }

    /**
     * The country's state names in the order the server lists them; empty when it has none.
     */
    public static ArrayList<String> getStateNameStrings(String countryAbbr, JSONObject countries) {
        ArrayList<String> names = new ArrayList<>();
        JSONArray states = getStates(countryAbbr, countries);
        for (int i = 0; states != null && i < states.length(); i++) {
            String name = getName(states.optJSONObject(i));
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    public static String getStateAbbrFromName(String countryAbbr, String stateName, JSONObject countries) {
        JSONArray states = getStates(countryAbbr, countries);
        // A null stateName ends the loop before the first pass, so the method returns "".
        for (int i = 0; states != null && stateName != null && i < states.length(); i++) {
            JSONObject state = states.optJSONObject(i);
            if (state != null && stateName.equals(getName(state))) {
                // A state that matches by name but has no "Abbr" still gives "".
                return state.optString("Abbr", "");
            }
        }
        return "";
    }

    private static JSONArray getStates(String countryAbbr, JSONObject countries) {
        if (countries == null || countryAbbr == null) {
            return null;
        }
        JSONObject country = countries.optJSONObject(countryAbbr);
        // A country without a "States" array gives null here, and callers treat that as no states.
        return country == null ? null : country.optJSONArray("States");
    }

    private static String getName(JSONObject object) {
        return object == null ? "" : object.optString("Name", "");
    }
}
