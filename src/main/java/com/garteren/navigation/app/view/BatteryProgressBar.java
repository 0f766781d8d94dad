/*
 * Draws a battery-shaped progress bar: a body rectangle with a smaller tip on the right. The fill
 * grows across the body up to 90% of max and then spills into the tip. A whole-number percentage
 * is centred on the body. onSizeChanged builds the geometry through updateRects and the outline
 * path, setProgress recomputes only the fill rects through updateProgress, and onDraw just paints
 * the cached rects, path and text.
 */
package com.garteren.navigation.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class BatteryProgressBar extends ProgressBar {
	/**
	 * Tip height as a fraction of the body height; 0.5 gives a tip half as tall as the body,
	 * centred vertically.
	 */
	private static final float tipHeight = 0.5f;
	/**
	 * Used twice: as the tip's share of the width between paddings, and as the last tenth of max
	 * that fills the tip in updateProgress.
	 */
	private static final float tipWidth = 0.1f;
	private static final int color1 = Color.rgb(0x0d, 0xd3, 0x96);
	private static final int color2 = Color.rgb(0xfd, 0x12, 0x4d);
	
	private RectF innerRect;
	private RectF tipRect;
	private RectF innerProgress;
	private RectF tipProgress;
	private Path contourPath;
	private Paint progressPaint;
	private Paint textPaint;
	private Paint contourPaint;
	/**
	 * Outline stroke in pixels; it is added to every padding so the stroke stays inside the view
	 * bounds.
	 */
	private float contourWidth;
	private static final float contourWidthDp = 4.0f;

	public BatteryProgressBar(Context context) {
		super(context);
		init();
	}

	public BatteryProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BatteryProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Builds rects from the current size so updateProgress has geometry before the first
		// layout; onSizeChanged rebuilds them.
		updateRects(getWidth(), getHeight());
		
		contourPath = new Path();
		
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(color1);
		progressPaint.setStyle(Style.FILL_AND_STROKE);
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(contourWidth);
		
		final float density = getResources().getDisplayMetrics().density;
		contourWidth = contourWidthDp * density;
		contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		contourPaint.setColor(Color.GRAY);
		contourPaint.setStyle(Style.STROKE);
		contourPaint.setAntiAlias(true);
		contourPaint.setStrokeWidth(contourWidth);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setStrokeWidth(1f * density);
		textPaint.setTextSize(30f);
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		
		// progress bars
		canvas.drawRect(innerProgress, progressPaint);
		// Must match the threshold in updateProgress, since tipProgress is only refreshed above
		// 90% of max.
		if (getProgress() > getMax() * 0.9f) {
			canvas.drawRect(tipProgress, progressPaint);
		}
		// outer contour
		canvas.drawPath(contourPath, contourPaint);
		// text
		final String text = String.valueOf((int) ((float) (getProgress() * 100) / getMax())) + "%";
		// The text is progress as a truncated whole percent of max, e.g. 37 of 50 gives 74%. Its
		// measured bounds centre it, with the baseline dropped by half its height.
		final Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, innerRect.centerX() - bounds.width() / 2.0f, innerRect.centerY() + bounds.height() / 2.0f, textPaint);
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateRects(w, h);
		
		// contours
		contourPath.reset();
		// Traces one closed outline, starting at the body's bottom-left and running clockwise
		// around the body and around the tip, so body and tip share a single stroke.
		contourPath.moveTo(innerRect.left, innerRect.bottom);
		contourPath.lineTo(innerRect.left, innerRect.top);
		contourPath.lineTo(innerRect.right, innerRect.top);
		contourPath.lineTo(innerRect.right, tipRect.top);
		contourPath.lineTo(tipRect.right, tipRect.top);
		contourPath.lineTo(tipRect.right, tipRect.bottom);
		contourPath.lineTo(innerRect.right, tipRect.bottom);
		contourPath.lineTo(innerRect.right, innerRect.bottom);
		contourPath.close();
		
		updateProgress();
	}
	
	private void updateRects(int w, int h) {
		final float paddingLeft = getPaddingLeft() + contourWidth;
		final float paddingTop = getPaddingTop() + contourWidth;
		final float paddingRight = getPaddingRight() + contourWidth;
		final float paddingBottom = getPaddingBottom() + contourWidth;
		final float maxX = w - paddingRight;
		
		// Example: w 200, h 100, no padding, contour 8 gives paddingLeft 8 and maxX 192, so the
		// body right edge is 192 - 184 * 0.1 = 173.6. Top is 8 and bottom is 92.
		innerRect = new RectF(
			paddingLeft,
			paddingTop,
			maxX - (maxX - paddingLeft) * tipWidth,
			h - paddingBottom
		);
		// tip
		tipRect = new RectF(
			innerRect.right,
			innerRect.top + innerRect.height() * (0.5f - tipHeight / 2),
			maxX,
			innerRect.bottom - innerRect.height() * (0.5f - tipHeight / 2)
		);
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		
		updateProgress();
	}
	
	private void updateProgress() {
		// Does nothing until both rects exist.
		if (innerRect == null || tipRect == null) {
			return;
		}
		final float progress = getProgress();
		final float max = getMax();
		
		if (progress > getMax() * 0.9f) {
			// error color tip
			innerProgress = innerRect;
			
			// The tip holds the last tenth of max: with max 100 and progress 95, width is
			// tipRect.width() * (95 - 90) / 10, i.e. half the tip.
			float width = tipRect.width() * ((progress - (max - max * tipWidth)) / (max * tipWidth));
			// Starts 2 px left of the tip so the fill overlaps the body seam.
			tipProgress = new RectF(
				tipRect.left - 2,
				tipRect.top,
				tipRect.left + width,
				tipRect.bottom
			);
		}
		else {
			// At or below 90% the body scales to progress / (0.9 * max): progress 45 of 100 fills
			// half, and progress 90 fills it exactly.
			final float wid = innerRect.width() * ((progress) / (0.9f * max));
			innerProgress = new RectF(
				innerRect.left,
				innerRect.top,
				innerRect.left + wid,
				innerRect.bottom
			);
		}
	}
}
