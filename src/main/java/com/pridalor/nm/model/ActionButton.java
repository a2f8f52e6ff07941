package com.pridalor.nm.model;

import com.pridalor.nm.listeners.OnOneClickListener;

/**
 * One button of the push-notification dialog. Action buttons are primary; the close button is not.
 */
public class ActionButton {
    private final String label;
    private final boolean primary;
    private final OnOneClickListener listener;

    public ActionButton(String label, boolean primary, OnOneClickListener listener) {
        this.label = label;
        this.primary = primary;
        this.listener = listener;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPrimary() {
        return primary;
    }

    public OnOneClickListener getListener() {
        return listener;
    }
}
