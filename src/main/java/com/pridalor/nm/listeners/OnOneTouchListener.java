package com.pridalor.nm.listeners;

import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

/**
 * A abstract class defining a listener that fires only on a touch up for all attached items.
 *   This will make sure only 1 click per specified time
 *
 */
public abstract class OnOneTouchListener implements View.OnTouchListener
{
    Calendar clickTime;
    public static final int minClickDelayMs =2000;

    /*
     * class to make sure only process on Listener (not multiple calls)
     */

    public OnOneTouchListener() {
        clickTime = Calendar.getInstance();
        clickTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis() - (2 * minClickDelayMs));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Down events always reach onOneTouchDown, with no throttle.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return onOneTouchDown(v,event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only up events are throttled; an up within 2000 ms of the last accepted one returns
            // false.
            if (Calendar.getInstance().getTimeInMillis() > (clickTime.getTimeInMillis() + minClickDelayMs)) {
                clickTime = Calendar.getInstance();
                return onOneTouchUp(v,event);
            }
        }
        // Also reached for move and cancel actions, so the event passes to other handlers.
        return false;   // no action done, pass on event
    }

    public abstract boolean onOneTouchDown(View v, MotionEvent event);
    public abstract boolean onOneTouchUp(View v, MotionEvent event);
}
