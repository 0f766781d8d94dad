/*
 * Connects gestures on the station list to StationAdapter: a long-press drag up or down reorders
 * stations, and a swipe to either side deletes one. onMove accepts every target, and the reorder
 * itself happens in onMoved, which ItemTouchHelper calls after onMove returns true.
 */
package com.garteren.navigation.app;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe and drag adapter
 */
public class StationsTouchHelperCallBack extends ItemTouchHelper.Callback
{

	StationAdapter adapter;

	public StationsTouchHelperCallBack(StationAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public boolean isLongPressDragEnabled()
	{
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled()
	{
		return true;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
	{
		final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y)
	{
		// Uses the holders' current adapter positions; moveItem saves the tour on each step.
		this.adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
	{
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int d)
	{
		// The swipe direction is ignored, so both sides delete and save.
		this.adapter.delete(viewHolder.getAdapterPosition());
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// refresh the list only while the RecyclerView is not computing a layout
		if (!recyclerView.isComputingLayout()) {
			// This full refresh is what redraws the rows after moveItem, which calls invalidate
			// without notifying.
			adapter.notifyDataSetChanged();
		}
		super.clearView(recyclerView, viewHolder);
	}

}
