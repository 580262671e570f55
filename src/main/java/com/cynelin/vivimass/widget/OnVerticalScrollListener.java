package com.cynelin.vivimass.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Tells when a list has been scrolled to its end, to load the next page.
 */
public abstract class OnVerticalScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && !recyclerView.canScrollVertically(1)) {
            onScrolledToBottom();
        }
    }

    public void onScrolledToBottom() {
    }
}
