package com.pridalor.nm.listeners;

import android.view.View;

import java.util.Calendar;

/**
 * A abstract class defining a listener that fires when clicked only
 *
 */

@SuppressWarnings("WeakerAccess")
public abstract class OnOneClickListener implements View.OnClickListener {

    Calendar clickTime;
    /**
     * Instance value, overwritten by init with the delay passed to the constructor.
     */
    public int minClickDelayMs =2000;

    /**
     * class to make sure only to fire on a single click event (not multiple click/presses)
     */

    public OnOneClickListener() {
        init(2000);
    }

    /**
     * class to make sure only to fire on a single click event (not multiple click/presses)
     * @param clickDelay ms to ignore clicks
     */
    public OnOneClickListener(int clickDelay) {
        init(clickDelay);
    }

    private void init(int clickDelay) {
        minClickDelayMs=clickDelay;
        clickTime = Calendar.getInstance();
        // Back-dating by twice the delay lets the first click through, e.g. a 500 ms delay starts
        // 1000 ms in the past.
        clickTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis() - (2 * minClickDelayMs));
    }

    @Override
    public final void onClick(View v) {
        if(Calendar.getInstance().getTimeInMillis() > (clickTime.getTimeInMillis() + minClickDelayMs)) {
            clickTime = Calendar.getInstance();
            onOneClick(v);
        }
    }

    /**
     * override this for event to do
     *
     * @param v the view clicked
     */
    public abstract void onOneClick(View v);
}
