/*
 * Lets a RecyclerView reorder rows by dragging up or down and passes each move, selection and
 * release to the contract given at construction. Long-press dragging and swiping are both turned
 * off, so a drag starts only when some other code starts it on the ItemTouchHelper. Only
 * MediaItemDragAdapter.MyViewHolder rows send selection and clear events to the adapter.
 */
package com.pridalor.nm.listeners;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.view.adapter.MediaItemDragAdapter;

/**
 * Class used to drag items on recycler list and drop them on a new location in same list.
 */

public class ItemMoveCallback extends ItemTouchHelper.Callback
{
    private final ItemTouchHelperContract mAdapter;
    public ItemMoveCallback(final ItemTouchHelperContract adapter)
    {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder)
    {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
    {
        // Returning true tells ItemTouchHelper the row is now at the target position, so
        // onRowMoved is expected to have moved it in the adapter's data.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) { }

    /**
     * Callback triggered when a view is set to active state.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState)
    {
        // Since swiping is off, any state other than idle means a drag. The super call runs in
        // every case, so ItemTouchHelper still does its own handling.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (holder instanceof MediaItemDragAdapter.MyViewHolder) {
                MediaItemDragAdapter.MyViewHolder myViewHolder = (MediaItemDragAdapter.MyViewHolder) holder;
                mAdapter.onRowSelected(myViewHolder);
            }
        }
        super.onSelectedChanged(holder, actionState);
    }

    /**
     * Callback triggered when a view is cleared.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder)
    {
        // Runs when the drag is over. The adapter is told only after the default cleanup of the
        // row has finished.
        super.clearView(recyclerView, holder);
        if (holder instanceof MediaItemDragAdapter.MyViewHolder) {
            MediaItemDragAdapter.MyViewHolder myViewHolder = (MediaItemDragAdapter.MyViewHolder) holder;
            mAdapter.onRowClear(myViewHolder);
        }
    }

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(MediaItemDragAdapter.MyViewHolder myViewHolder);
        void onRowClear(MediaItemDragAdapter.MyViewHolder myViewHolder);
    }
}
