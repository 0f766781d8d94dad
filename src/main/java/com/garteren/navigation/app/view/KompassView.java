/*
 * Rotates the displayed image about the view centre by the angle, in degrees, last given to
 * setOrientation, which triggers the redraw.
 */
package com.garteren.navigation.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KompassView extends ImageView {
	private int orientation;

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotates the canvas before ImageView draws, so the image turns clockwise by orientation
		// degrees about the centre.
		canvas.rotate(orientation, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
	}

	public KompassView(Context context) {
		super(context);
		prepare();
	}

	public KompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}

	public KompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		prepare();
	}

	private void prepare() {
	}

	public void setOrientation(int a_angle) {
		orientation = a_angle;
		invalidate();
	}

}
