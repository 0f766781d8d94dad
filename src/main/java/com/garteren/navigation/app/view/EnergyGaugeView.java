/*
 * Draws a semicircular energy-consumption gauge. It has four coloured sections, a white outer arc
 * with ticks, a needle, and a gradient box below that names the section the needle is in.
 * onSizeChanged derives every path from the padded content area and calls updateNeedle.
 * setDeflection maps a signed value onto a 0–100 scale and rebuilds the needle and box shader.
 * Negative values use the first section and positive values use the rest, bounded by the min/max
 * deflection loaded in init.
 */
package com.garteren.navigation.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.UserDataAccess;

public class EnergyGaugeView extends TextView {

	private Paint currentStateBoxPaint;
	private Paint currentStateLabelPaint;
	private Paint foregroundPaint;
	private Paint[] secPaints;
	private Paint needlePaint;
	private Path needle;
	private Path outerArc;
	private Path[] secArcs;
	private RectF contentRect, currentStateBox;

	private float deflection, minDeflection, maxDeflection;
	private int currentState, deflectionPercent;

	/**
	 * Section widths in percent of the scale, summing to 100. The first two (15 + 35) fill the
	 * left half of the arc and the last two fill the right half.
	 */
	private static final int[] secLengths = new int[] { 15, 35, 35, 15 };
	private static final int[] secLabels = new int[] { R.string.energy_consumption_recup, R.string.energy_consumption_eco, R.string.energy_consumption_high, R.string.energy_consumption_max };
	private static final int[] secColors = new int[] { Color.rgb(0x25, 0x91, 0xb9), Color.rgb(0x0d, 0xd3, 0x96), Color.rgb(0xfc, 0x47, 0x34), Color.rgb(0xfd, 0x12, 0x4d) };
	/**
	 * These widths are static, so every instance sees the values from the most recent init.
	 */
	private static float lineWidth;
	private static float innerWidth;
	private static float needleBaseWith;

	private static final float
		lineWidthDp = 8.0f,
		innerWidthDp = 6.0f,
		needleBaseWithDp = 10.0f;
	/**
	 * Angles use the canvas convention, with 0 at three o'clock and increasing clockwise. 155 to
	 * 385 (i.e. 25) is a 230° sweep through the top, leaving a 130° gap at the bottom.
	 */
	private static final int
		minAngle = 155,
		maxAngle = 385,
		arcAngle = 230;
	/**
	 * needleLen, arcSpacing and tickLen are fractions of the radius. spacingUnderGauge is in
	 * pixels below the arc endpoints.
	 */
	private static final float
		needleLen = 0.7f,
		arcSpacing = 0.16f,
		spacingUnderGauge = 20.0f,
		tickLen = 0.2f;
	private static final float ratio = 1.0f;

	public EnergyGaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor init is skipped, so onDraw must also return early because the paths
		// and paints are still null.
		if (this.isInEditMode()) {
			return;
		}
		init();
		readAttrs(attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		// Example: width AT_MOST 400 with height UNSPECIFIED stays at 50, giving 50×50. With
		// height EXACTLY 300, the width becomes 300 and the height 300 / ratio = 300.
		int desiredWidth = 50;
		int desiredHeight = 50;
		if (hMode == MeasureSpec.EXACTLY) {
			desiredWidth = (int) (hSize * ratio);
		}
		if (wMode != MeasureSpec.EXACTLY) {
			if (wMode == MeasureSpec.AT_MOST) {
				desiredWidth = Math.min(desiredWidth, wSize);
			}
		} else {
			desiredWidth = wSize;
		}
		desiredHeight = (int) (desiredWidth * (1.0f / ratio));
		if (hMode == MeasureSpec.AT_MOST) {
			desiredHeight = Math.min(desiredHeight, hSize);
		}
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	public EnergyGaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		readAttrs(attrs);
	}

	public EnergyGaugeView(Context context) {
		super(context);
		init();
	}

	private void init() {
		contentRect = new RectF(0, 0, getWidth(), getHeight());
		currentStateBox = new RectF();
		needle = new Path();
		outerArc = new Path();
		secArcs = new Path[4];
		for (int i = 0; i < 4; ++i) {
			secArcs[i] = new Path();
		}
		currentState = 0;
		
		final float density = getResources().getDisplayMetrics().density;
		lineWidth = lineWidthDp * density;
		innerWidth = innerWidthDp * density;
		needleBaseWith = needleBaseWithDp * density;

		foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		foregroundPaint.setColor(Color.WHITE);
		foregroundPaint.setStyle(Style.STROKE);
		foregroundPaint.setStrokeWidth(lineWidth);

		currentStateBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		currentStateBoxPaint.setColor(Color.WHITE);
		currentStateBoxPaint.setStyle(Style.FILL);

		currentStateLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		currentStateLabelPaint.setColor(Color.WHITE);
		currentStateLabelPaint.setStyle(Style.FILL);
		currentStateLabelPaint.setTextSize(density * 15);

		needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		needlePaint.setColor(Color.WHITE);
		needlePaint.setStyle(Style.FILL_AND_STROKE);
		needlePaint.setStrokeJoin(Join.ROUND);
		needlePaint.setStrokeCap(Cap.ROUND);
		needlePaint.setAntiAlias(true);
		needlePaint.setStrokeWidth(8);

		secPaints = new Paint[4];
		for (int i = 0; i < 4; ++i) {
			secPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			secPaints[i].setStyle(Style.STROKE);
			secPaints[i].setStrokeWidth(innerWidth);
			secPaints[i].setColor(secColors[i]);
		}
		deflectionPercent = 15;
		deflection = 0.0f;
		
		// Any exception from the lookup leaves the strings empty. An empty string fails
		// Float.valueOf with NumberFormatException, so the defaults 20 and -5 apply.
		UserDataAccess uda = Kernel.getInstance().getUserDataAccess();
		String maxDeflectionStr = "", minDeflectionStr = "";
		try {
			maxDeflectionStr = uda.getValueByKey("EV_GaugeMaxValue", 0).getValue();
			minDeflectionStr = uda.getValueByKey("EV_GaugeMinValue", 0).getValue();
		}
		catch (Exception e) {
			// missing values fall back to the defaults below
		}
		try {
			maxDeflection = Float.valueOf(maxDeflectionStr);
		}
		catch (NumberFormatException nfe) {
			maxDeflection = 20;
		}
		try {
			minDeflection = Float.valueOf(minDeflectionStr);
		}
		catch (NumberFormatException nfe) {
			minDeflection = -5;
		}
	}

	private void readAttrs(AttributeSet attrs) {
		// Takes the raw integer of an attribute named "deflection" as the starting percentage.
		// updateNeedle replaces it with a value computed from deflection.
		int number = attrs.getAttributeCount();
		for (int i = 0; i < number; i++) {
			String attributeName = attrs.getAttributeName(i);
			if ("deflection".equals(attributeName)) {
				deflectionPercent = attrs.getAttributeIntValue(i, 0);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.isInEditMode()) {
			return;
		}

		// Sections go first so the white outer arc, needle and box are drawn over them.
		for (int i = 0; i < 4; ++i) {
			canvas.drawPath(secArcs[i], secPaints[i]);
		}
		canvas.drawPath(outerArc, foregroundPaint);
		canvas.drawPath(needle, needlePaint);
		canvas.drawRect(currentStateBox, currentStateBoxPaint);
		// currentState indexes secLabels and is set in updateNeedle.
		final String label = getResources().getString(secLabels[currentState]);
		final Rect bounds = new Rect();
		currentStateLabelPaint.getTextBounds(label, 0, label.length(), bounds);
		canvas.drawText(label, currentStateBox.centerX() - bounds.width() / 2.0f, currentStateBox.centerY() + bounds.height() / 2.0f, currentStateLabelPaint);
		
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float pL = getPaddingLeft();
		float pT = getPaddingTop();
		float pR = getPaddingRight();
		float pB = getPaddingBottom();
		
		contentRect = new RectF(pL, pT, (float) w - pR, (float) h - pB);

		final float cX = contentRect.centerX();
		final float cY = contentRect.centerY();
		final float radius = Math.min(contentRect.width() / 2, contentRect.height() / 2);

		// Runs after contentRect is rebuilt, because the needle is placed from its centre and
		// radius.
		updateNeedle();

		// Arc endpoints lie 25° below the horizontal on each side, matching the start angle 155
		// and the end angle 385.
		final float minY = cY + radius * (float) Math.sin(Math.toRadians(25));
		final float minX = cX - radius * (float) Math.cos(Math.toRadians(25));
		final float maxY = cY + radius * (float) Math.sin(Math.toRadians(25));
		final float maxX = cX + radius * (float) Math.cos(Math.toRadians(25));
		final float midY = cY - radius;

		outerArc.reset();
		// Starts 20% of the way from the left endpoint toward the centre. arcTo then draws a
		// straight line to the arc start, forming the end tick.
		outerArc.moveTo(minX + tickLen * (cX - minX), minY	+ tickLen * (cY - minY));
		outerArc.arcTo(contentRect, minAngle, arcAngle / 2);
		// Lines in toward the centre from the top of the arc, forming the middle tick, and arcTo
		// then draws back out for the right half.
		outerArc.lineTo(cX + tickLen * (cX - cX), midY + tickLen * (cY - midY));
		outerArc.arcTo(contentRect, minAngle + arcAngle / 2, arcAngle / 2);
		outerArc.lineTo(maxX + tickLen * (cX - maxX), maxY + tickLen * (cY - maxY));
		
		// Gap angle equal to the stroke width along the arc. Example: radius 200 px and lineWidth
		// 16 px give dA ≈ 4.58°, so halfSweep ≈ 115 - 9.17 = 105.8°.
		final float dA = (float) Math.toDegrees(lineWidth / radius); // angle
																// correction
		// usable sweep of one half of the gauge after the angle correction
		final float halfSweep = arcAngle / 2 - 2 * dA;

		// Sections lie on a concentric circle at 84% of the radius, inside the outer arc.
		final float newRad = radius * (1.0f - arcSpacing);

		final RectF secRect = new RectF(cX - newRad, cY - newRad, cX + newRad, cY + newRad);
		
		secArcs[0].reset();
		// Section 0 starts dA past the left end and sweeps 15/50 of halfSweep, about 31.7° in the
		// example above.
		secArcs[0].arcTo(secRect, minAngle + dA, secLengths[0] / 50.0f * halfSweep);
		secArcs[1].reset();
		// Section 1 starts one more dA after section 0 ends, and its sweep is shortened by dA so
		// it stops before the middle.
		secArcs[1].arcTo(secRect, minAngle + 2 * dA + secLengths[0] / 50.0f * halfSweep, secLengths[1] / 50.0f * halfSweep - dA);

		secArcs[2].reset();
		// The right half mirrors the left, starting dA past the top (155 + 115).
		secArcs[2].arcTo(secRect, minAngle+ arcAngle / 2 + dA, secLengths[2] / 50.0f * halfSweep);
		secArcs[3].reset();
		secArcs[3].arcTo(secRect, minAngle+ arcAngle / 2 + 2 * dA + secLengths[2] / 50.0f * halfSweep, secLengths[3] / 50.0f * halfSweep - dA);

		// The label box spans horizontally between the arc endpoints and runs from just under them
		// to the bottom of the content.
		currentStateBox = new RectF(minX, minY + spacingUnderGauge, maxX, contentRect.bottom);
	}

	private void updateNeedle() {
		// Negative values count down from 15: deflection -2.5 with min -5 gives 0.5 * 15 = 7.5, so
		// 15 - 7.5 truncates to 7. Beyond min it clamps to 0.
		if (deflection < 0) {
			float percentage = deflection / minDeflection;
			if (percentage > 1)
				percentage = 1;
			percentage = percentage * secLengths[0];
			deflectionPercent = (int) (secLengths[0] - percentage);
		}
		else {
			// Zero or positive values count up from 15: deflection 10 with max 20 gives 15 + 0.5 *
			// 85 = 57.5, truncated to 57. Beyond max it clamps to 100.
			float percentage = deflection / maxDeflection;
			if (percentage > 1)
				percentage = 1;
			percentage = percentage * (100 - secLengths[0]);
			deflectionPercent = (int) (secLengths[0] + percentage);
		}
		int max = 0, secColor = 0;
		// Cumulative bounds are 15, 50, 85, 100. For example, 57 lands in section 2 and 15 lands
		// in section 1, because the test is strict.
		for (int i = 0; i < 4; ++i) {
			max += secLengths[i];
			// a full deflection of 100 belongs to the last section
			if (deflectionPercent < max || i == 3) {
				secColor = secColors[i];
				currentState = i;
				break;
			}
		}

		final int bgColor = getResources().getColor(R.color.actionbar_background);
		// The gradient fades from the action-bar background to the section colour at the box
		// centre and back.
		final int[] colors = new int[] { bgColor, secColor, bgColor };
		currentStateBoxPaint.setShader(new LinearGradient(currentStateBox.left, 0, currentStateBox.right, 0, colors, null, Shader.TileMode.CLAMP));

		final float cX = contentRect.centerX();
		final float cY = contentRect.centerY();
		final float radius = Math.min(contentRect.width() / 2, contentRect.height() / 2);

		// Maps 0–100 onto -25°…205° in standard math orientation. The y term is subtracted because
		// screen y points down, so 0 points at the lower-left endpoint, 50 straight up, and 100 at
		// the lower-right endpoint.
		final float angle = deflectionPercent * (arcAngle / 100.0f) - (180 - minAngle);
		final float leftY = cY - needleLen * radius * (float) Math.sin(Math.toRadians(angle));
		final float leftX = cX - needleLen * radius * (float) Math.cos(Math.toRadians(angle));
		// The base corners lie half the base width from the centre, perpendicular to the needle
		// direction.
		final double baseAngle = 90 - angle;
		final float baseLeftY = cY - needleBaseWith / 2 * (float) Math.sin(Math.toRadians(baseAngle));
		final float baseLeftX = cX + needleBaseWith / 2 * (float) Math.cos(Math.toRadians(baseAngle));
		final float baseRightY = cY + needleBaseWith / 2 * (float) Math.sin(Math.toRadians(baseAngle));
		final float baseRightX = cX - needleBaseWith / 2 * (float) Math.cos(Math.toRadians(baseAngle));
		// A closed triangle from the two base corners to the tip. needlePaint rounds its joins.
		needle.reset();
		needle.moveTo(baseLeftX, baseLeftY);
		needle.lineTo(baseRightX, baseRightY);
		needle.lineTo(leftX, leftY);
		needle.lineTo(baseLeftX, baseLeftY);
	}

	public int getDeflectionPercent() {
		return deflectionPercent;
	}

	/**
	 * Rebuilds the needle and box shader but does not invalidate, so the change appears on the
	 * next redraw.
	 */
	public void setDeflection(float deflection) {
		this.deflection = deflection;
		updateNeedle();
	}
	
	public void setMinMaxDeflection(float minDeflection, float maxDeflection) {
		// Only stored; they take effect the next time updateNeedle runs.
		this.minDeflection = minDeflection;
		this.maxDeflection = maxDeflection;
	}
}
