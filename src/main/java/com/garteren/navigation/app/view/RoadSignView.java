package com.garteren.navigation.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a road number as a small road sign: the text on a filled sign in the background colour,
 * framed in the text colour. The German motorway style draws a sign with strongly rounded corners
 * and the frame inset from the edge; the plain style draws a rectangle with the frame on its edge.
 */
public class RoadSignView extends TextView
{
	private final Paint signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF signRect = new RectF();
	/**
	 * The sign is white with a black frame until the setters are called.
	 */
	private int signBackgroundColor = Color.WHITE;
	private int signForegroundColor = Color.BLACK;
	private boolean germanMotorwayStyle;

	public RoadSignView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Sets the colour of the text and of the sign's frame.
	 *
	 * @param color the colour (ARGB)
	 */
	public void setForegroundColor(int color)
	{
		signForegroundColor = color;
		setTextColor(color);
		invalidate();
	}

	/**
	 * Sets the colour the sign is filled with. The sign is drawn by this view, so the colour is not
	 * set as the view's background.
	 *
	 * @param color the colour (ARGB)
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		// super is not called, so the colour only fills the sign drawn in onDraw.
		signBackgroundColor = color;
		invalidate();
	}

	/**
	 * Chooses between the German motorway sign and the plain sign.
	 *
	 * @param germanMotorwayStyle true for the German motorway style
	 */
	public void setGermanMotorwayStyle(boolean germanMotorwayStyle)
	{
		this.germanMotorwayStyle = germanMotorwayStyle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float density = getResources().getDisplayMetrics().density;
		// The frame is 2 dp wide, e.g. 6 px at density 3.
		float frameWidth = 2 * density;
		signRect.set(0, 0, getWidth(), getHeight());

		// Example: a 60 px high motorway sign gets a corner radius of 20 px. The plain sign always
		// uses 2 dp.
		float radius = germanMotorwayStyle ? getHeight() / 3f : 2 * density;
		signPaint.setStyle(Paint.Style.FILL);
		signPaint.setColor(signBackgroundColor);
		canvas.drawRoundRect(signRect, radius, radius, signPaint);

		// The motorway sign has its frame inside the filled sign, the plain sign on its edge.
		float inset = germanMotorwayStyle ? 2 * frameWidth : frameWidth / 2;
		// A stroke is centred on its path. Insetting by half its width puts the plain frame's
		// outer edge on the view edge. The motorway inset of two widths leaves 1.5 widths of fill
		// outside the frame.
		signRect.inset(inset, inset);
		signPaint.setStyle(Paint.Style.STROKE);
		signPaint.setStrokeWidth(frameWidth);
		signPaint.setColor(signForegroundColor);
		// Keeps the frame corners parallel to the sign corners. Clamped because a low motorway
		// sign goes negative, e.g. 9 px high at density 1 gives 3 - 4.
		float frameRadius = Math.max(0, radius - inset);
		canvas.drawRoundRect(signRect, frameRadius, frameRadius, signPaint);

		// The text is drawn last so it lies on top of the sign.
		super.onDraw(canvas);
	}
}
