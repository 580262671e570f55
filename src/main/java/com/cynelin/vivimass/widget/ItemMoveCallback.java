/*
 * Connects an ItemTouchHelper to an adapter that implements ItemTouchHelperContract. Each move
 * step becomes onRowMoved with the two adapter positions, a row picked up becomes onRowSelected,
 * and a row let go becomes onRowClear. Long press does not start a drag, so the owner has to start
 * it. Rows can be dragged in all four directions but never swiped.
 */
package com.cynelin.vivimass.widget;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder the rows of a list: moves go to the adapter's ItemTouchHelperContract.
 * Dragging starts from StartDragListener.requestDrag (the row's handle); there is no swipe.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Allowing all four directions lets a row move across columns as well as up and down.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move took place. onRowMoved has to move the item in
        // the adapter's data and notify it, for example from 2 to 3.
        mAdapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag ends, the helper calls this with the idle state and a null holder, which the
        // check skips. Only CynelinViewHolder rows reach the adapter.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof CynelinViewHolder) {
            mAdapter.onRowSelected((CynelinViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof CynelinViewHolder) {
            mAdapter.onRowClear((CynelinViewHolder) viewHolder);
        }
    }

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(CynelinViewHolder myViewHolder);

        void onRowClear(CynelinViewHolder myViewHolder);
    }
}
