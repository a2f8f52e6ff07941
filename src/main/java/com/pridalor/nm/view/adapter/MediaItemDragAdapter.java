/*
 * Shows a reorderable list of media items in a RecyclerView, backed by the adapter's own copy of
 * the list passed in at construction. Pressing a row's drag handle asks the StartDragListener to
 * start a drag. The touch-helper contract then calls onRowMoved as the row passes other rows, and
 * calls onRowSelected and onRowClear to shade the row while it is held. After each move the
 * adapter renumbers the content items and hands the reordered list to the
 * MediaItemDragAdapterListener before notifying the RecyclerView.
 */
package com.pridalor.nm.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.listeners.ItemMoveCallback;
import com.pridalor.nm.listeners.StartDragListener;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;
import java.util.Collections;

public class MediaItemDragAdapter extends RecyclerView.Adapter<MediaItemDragAdapter.MyViewHolder>
        implements ItemMoveCallback.ItemTouchHelperContract  {

    public interface MediaItemDragAdapterListener {
        void onNewSortedSelfies(ArrayList<MediaItem> mediaItems);
    }
    private ArrayList<MediaItem> data = new ArrayList<>();
    private final StartDragListener mStartDragListener;
    private final MediaItemDragAdapterListener listener;

    /**
     * Copies the elements, so adding or removing items in the caller's list later does not change
     * this adapter. The MediaItem objects themselves are shared, so the sequence values written in
     * onRowMoved are seen by anyone holding the same items.
     */
    public MediaItemDragAdapter(ArrayList<MediaItem> medias, MediaItemDragAdapterListener listener, StartDragListener dragListener) {
        data.clear();
        data.addAll(medias);
        mStartDragListener = dragListener;
        this.listener = listener;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_selfie, parent, false);
        ViewGroup v = (ViewGroup) view;
        StartupActivity.setFontForContainer(v);
        StartupActivity.setAlphaToImages(v);
        StartupActivity.setColorToImages(v);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final MediaItem item = data.get(position);
        holder.mTitle.setText(item.title);

        StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
        StartupActivity.setColorToImages((ViewGroup) holder.itemView);

        // The drag starts on the first touch of the handle. Returning false leaves the event
        // unconsumed, so the handle's normal touch handling still runs.
        holder.dragView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mStartDragListener.requestDrag(holder);
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Moves the item one slot at a time so the items in between shift by one. For example, a
        // move from 1 to 3 swaps (1,2) and then (2,3), and a move from 3 to 1 swaps (3,2) and then
        // (2,1).
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(data, i, i - 1);
            }
        }



        // Only content items get their list index as their sequence; other items keep their old
        // value. Content items at indexes 0 and 2 therefore get sequences 0 and 2, leaving a gap.
        for (int z = 0; z < data.size(); z++)   {
            MediaItem item = data.get(z);
            if (item.isContent)  {
                item.sequence = z;
            }
        }

        if (listener != null) {
            // Passes the adapter's own live list rather than a copy, so later moves keep changing
            // the list the listener received.
            listener.onNewSortedSelfies(data);
        }

        // The data is already reordered before this call, so the rows the RecyclerView animates
        // match the new order.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(MyViewHolder myViewHolder) {
        myViewHolder.rowView.setBackgroundColor(Color.GRAY);
    }

    @Override
    public void onRowClear(MyViewHolder myViewHolder) {
        myViewHolder.rowView.setBackgroundColor(Color.WHITE);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivIcon;
        private View dragView;
        private TextView mTitle;
        private View rowView;

        MyViewHolder(View current) {
            super(current);
            this.rowView = current;
            this.mTitle = current.findViewById(R.id.tv_selfie);
            this.dragView = current.findViewById(R.id.iv_drag);
            this.ivIcon = current.findViewById(R.id.iv_icon);
        }
    }

}
