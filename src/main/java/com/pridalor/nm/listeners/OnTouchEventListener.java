package com.pridalor.nm.listeners;

import android.view.MotionEvent;

// Receives touch events forwarded from a view
public interface OnTouchEventListener{
    boolean onTouchEvent(MotionEvent ev);
}
