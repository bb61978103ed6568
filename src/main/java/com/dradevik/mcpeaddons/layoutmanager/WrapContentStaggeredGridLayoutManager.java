package com.dradevik.mcpeaddons.layoutmanager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Staggered manager for the multi-column addon lists, with the same guard as
 * WrapContentGridLayoutManager for pages announced with notifyItemRangeChanged.
 */
public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

	public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
		super(spanCount, orientation);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
}
