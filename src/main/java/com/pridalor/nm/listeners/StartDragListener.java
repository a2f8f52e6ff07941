package com.pridalor.nm.listeners;

import androidx.recyclerview.widget.RecyclerView;

/**
 *  Start drag on RecycleListAdapter if needed
 */

public interface StartDragListener {
    /**
     * Called with the holder whose row should start dragging.
     */
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
