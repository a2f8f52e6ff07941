/*
 * Keeps the server's prospect states in a static instance that init replaces, built on a copy of
 * the given list so later edits to the caller's list do not reach it. Lookups scan that list in
 * order and return the first match, by numeric value or by label ignoring case, or null when
 * nothing matches.
 */
package com.pridalor.nm.helper;

import com.pridalor.nm.model.ProspectState;

import java.util.ArrayList;

/**
 * The prospect states the server sent with the member list, in the server's order. Until a list
 * arrives the instance holds none.
 */
public class ProspectStateHelper {
    private static final String HOT_LABEL = "Hot";
    private static final String PARKED_LABEL = "Parked";

    private static ProspectStateHelper instance = new ProspectStateHelper(new ArrayList<>());

    private final ArrayList<ProspectState> states;

    private ProspectStateHelper(ArrayList<ProspectState> states) {
        this.states = states;
    }

    public static void init(ArrayList<ProspectState> prospectStates) {
        // A new instance is swapped in rather than the old list being edited, so code still
        // holding an earlier getInstance result keeps the old states.
        instance = new ProspectStateHelper(new ArrayList<>(prospectStates));
    }

    public static ProspectStateHelper getInstance() {
        return instance;
    }

    /**
     * Null when no state has that value.
     */
    public ProspectState getProspectStateByValue(int stateValue) {
        for (ProspectState state : states) {
            if (state.getValue() == stateValue) {
                return state;
            }
        }
        return null;
    }

    public ArrayList<ProspectState> getAvailableStates() {
        // This is the held list itself, so a caller that changes it also changes what the lookups
        // see.
        return states;
    }

    public ProspectState getHotStateIfAvailable() {
        return getStateByLabel(HOT_LABEL);
    }

    public ProspectState getParkedStateIfAvailable() {
        return getStateByLabel(PARKED_LABEL);
    }

    private ProspectState getStateByLabel(String label) {
        for (ProspectState state : states) {
            if (label.equalsIgnoreCase(state.getLabel())) {
                return state;
            }
        }
        return null;
    }
}
