package com.pridalor.nm.listeners;

/**
 * Listener notified when a date is selected
 */

public interface OnSelectDateListener {
    void onSelectDate(boolean updateUI);
}
