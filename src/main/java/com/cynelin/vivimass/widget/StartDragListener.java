package com.cynelin.vivimass.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This interface has a single method, so a lambda can supply it.
 */
public interface StartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
