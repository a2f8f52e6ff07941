/*
 * A ScrollView that, while its flag is true, never intercepts touches meant for its children but
 * still feeds down and cancel events to its own touch handling. With the flag false, it intercepts
 * as a ScrollView normally does.
 */
package com.pridalor.nm.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    Boolean useOnInterceptTouchEvent = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUseOnInterceptTouchEvent(Boolean useOnInterceptTouchEvent) {
        this.useOnInterceptTouchEvent = useOnInterceptTouchEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (useOnInterceptTouchEvent) {
            // Only down and cancel reach the superclass's onTouchEvent here; the other actions are
            // left for the child.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // pass the event to the superclass
                    super.onTouchEvent(ev);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    super.onTouchEvent(ev);
            }

            // do not intercept
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reports every event as handled, whatever the superclass returns, so this view keeps
        // receiving the rest of a gesture after its down.
        super.onTouchEvent(ev);
        return true;
    }
}
