package com.example.android.supportv7.widget.decorator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for the support library sample
 * {@code com.example.android.supportv7.widget.decorator.DividerItemDecoration} (sample code no
 * registry serves). It draws the theme's list divider between the rows of a RecyclerView; the
 * adapter tells which row is the last, which gets no divider below (or beside) it.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private final Drawable divider;
	private final int orientation;
	private final RecyclerView.Adapter<?> adapter;
	private final Rect bounds = new Rect();

	/**
	 * @param context Context whose theme gives the divider ({@code android:listDivider}).
	 * @param orientation {@link LinearLayoutManager#VERTICAL} or
	 *            {@link LinearLayoutManager#HORIZONTAL}.
	 * @param adapter The adapter of the RecyclerView.
	 */
	public DividerItemDecoration(Context context, int orientation, RecyclerView.Adapter<?> adapter) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		this.divider = a.getDrawable(0);
		a.recycle();
		this.orientation = orientation;
		this.adapter = adapter;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (divider == null || isLast(parent, view)) {
			outRect.set(0, 0, 0, 0);
		} else if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (divider == null) {
			return;
		}
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (isLast(parent, child)) {
				continue;
			}
			parent.getDecoratedBoundsWithMargins(child, bounds);
			if (orientation == LinearLayoutManager.VERTICAL) {
				int bottom = bounds.bottom + Math.round(child.getTranslationY());
				divider.setBounds(parent.getPaddingLeft(), bottom - divider.getIntrinsicHeight(),
						parent.getWidth() - parent.getPaddingRight(), bottom);
			} else {
				int right = bounds.right + Math.round(child.getTranslationX());
				divider.setBounds(right - divider.getIntrinsicWidth(), parent.getPaddingTop(),
						right, parent.getHeight() - parent.getPaddingBottom());
			}
			divider.draw(canvas);
		}
	}

	private boolean isLast(RecyclerView parent, View child) {
		int position = parent.getChildAdapterPosition(child);
		return position != RecyclerView.NO_POSITION && position == adapter.getItemCount() - 1;
	}
}
