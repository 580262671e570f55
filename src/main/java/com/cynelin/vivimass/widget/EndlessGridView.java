/*
 * Grid that asks a listener for more data when scrolling reaches the end. It registers itself as
 * its own scroll listener. onScroll calls loadData once the last visible position reaches the item
 * count, then sets isLoading so no more requests fire. The caller must call addData after
 * appending items to clear that flag; until then, scrolling triggers nothing.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

public class EndlessGridView extends GridView implements AbsListView.OnScrollListener {

	/**
	 * Blocks repeated loadData calls while a load is pending.
	 */
	private boolean isLoading = false;
	private EndlessListener listener;
	private View footer;
	
	public void setListener(EndlessListener listener) {
		this.listener = listener;
	}

	public interface EndlessListener{
		void loadData();
	}
	
	public EndlessGridView(Context context) {
		super(context);
		setOnScrollListener(this);
	}
	
	public EndlessGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}
	
	public EndlessGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
		// A missing or empty adapter never triggers loading.
		if (getAdapter() == null){
			return;
		}
		
		if (getAdapter().getCount() == 0){
			return;
		}
		
		// For example, a first visible position of 8 with 4 items visible gives 12, so with 12
		// items the listener is called; the listener must be set before items are shown.
		int l = visibleItemCount + firstVisibleItem;
		if (l >= totalItemCount && !isLoading) {	
			isLoading = true;
			listener.loadData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	public void setLoadingView(int resId) {
		LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root layout parameters from the XML are not applied.
		footer = (View) inflater.inflate(resId, null);
	}
	
	
	public void addData() {
		EndlessGridView.this.isLoading = false;
	}
	
	public EndlessListener setListener() {
		// Returns the current listener without changing it.
		return listener;
	}
}
