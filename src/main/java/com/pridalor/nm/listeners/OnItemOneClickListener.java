package com.pridalor.nm.listeners;

import android.view.View;
import android.widget.AdapterView;

import java.util.Calendar;

/**
 * A abstract class defining a listener that fires only on a single click for all attached items. Same as onOneClickListener but used for lists and AdapterView.onItemClick
 *
 */
public abstract class OnItemOneClickListener implements AdapterView.OnItemClickListener
{
    /**
     * Time of the last accepted click.
     */
    Calendar clickTime;
    public static final int minClickDelayMs =2000;

    /**
     * class to make sure only to fire on a single click event (not multiple clicks)
     */

    public OnItemOneClickListener() {
        clickTime = Calendar.getInstance();
        // Starts twice the delay (4000 ms) in the past, so the first click always fires.
        clickTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis() - (2 * minClickDelayMs));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Clicks within 2000 ms of the last accepted one are dropped, not queued; only accepted
        // clicks restart the window.
        if(Calendar.getInstance().getTimeInMillis() > (clickTime.getTimeInMillis() + minClickDelayMs)) {
            clickTime = Calendar.getInstance();
            onOneItemClick(adapterView, view, i, l);
        }
    }

    /**
     * override this for event to do
     *
     * @param adapterView the AdapterView where the click happened
     * @param view the view clicked
     * @param i the position of the view in the adapter
     * @param l the row id of the item clicked
     */
    public abstract void onOneItemClick(AdapterView<?> adapterView, View view, int i, long l);
}
