/*
 * Shows a junction diagram chosen by junction type and by a day or night variant, hiding itself
 * for UNDEFINED. setDayNight only records the mode. processJunction applies it when choosing the
 * drawable, so a mode change shows only on the next processJunction call. Images for the non-left
 * side are mirrored horizontally into a new bitmap in setImage.
 */
package com.garteren.navigation.app.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.JunctionType;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.preferences.DayNightMode;

public class JunctionView extends ImageView {
	private Context context;
	/**
	 * Starts false, so night images are used until setDayNight picks day or AUTO reports day.
	 */
	private boolean dayEnabled = false;
	private boolean dayNightAuto = false;

	private JunctionType junctionType;

	public JunctionView(Context context) {
		super(context);
		this.context = context;
	}

	public JunctionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public JunctionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void processJunction(JunctionType a_type, boolean a_isLeftSide) {
		junctionType = a_type;
		if (junctionType == JunctionType.UNDEFINED) {
			setVisibility(GONE);
		} else {
			// In AUTO mode the day state is re-read on every call.
			if (dayNightAuto) {
				dayEnabled = Kernel.getInstance().isDay();
			}
			setScaleType(ScaleType.FIT_XY);
			// Only the fallback; every listed type overwrites it.
			int drawableResId = R.drawable.junction_ad_night;
			switch (junctionType) {
			case AS_1ST:
				drawableResId = dayEnabled ? R.drawable.junction_as_first_day : R.drawable.junction_as_first_night;
				setImage(drawableResId, a_isLeftSide);
				break;
			case AS_2ND:
				drawableResId = dayEnabled ? R.drawable.junction_as_second_day : R.drawable.junction_as_second_night;
				setImage(drawableResId, a_isLeftSide);
				break;
			case AS_STANDARD:
				drawableResId = dayEnabled ? R.drawable.junction_as_standard_day : R.drawable.junction_as_standard_night;
				setImage(drawableResId, a_isLeftSide);
				break;
			case AK_1ST:
				drawableResId = dayEnabled ? R.drawable.junction_ak_first_day : R.drawable.junction_ak_first_night;
				setImage(drawableResId, a_isLeftSide);
				break;
			case AK_2ND:
				drawableResId = dayEnabled ? R.drawable.junction_ak_second_day : R.drawable.junction_ak_second_night;
				setImage(drawableResId, a_isLeftSide);
				break;
			// AD_LEFT and AD_RIGHT ignore a_isLeftSide: AD_LEFT always gets the mirrored image and
			// AD_RIGHT the unmirrored one.
			case AD_LEFT:
				drawableResId = dayEnabled ? R.drawable.junction_ad_day : R.drawable.junction_ad_night;
				setImage(drawableResId, false);
				break;
			case AD_RIGHT:
				drawableResId = dayEnabled ? R.drawable.junction_ad_day : R.drawable.junction_ad_night;
				setImage(drawableResId, true);
				break;
			// An unlisted type keeps the previous image but still becomes visible below.
			default:
				break;
			}
			setVisibility(VISIBLE);
		}
	}

	private void setImage(int drawableResId, boolean a_asLeftSide) {
		// true shows the resource as drawn; false builds a horizontally flipped copy.
		if (a_asLeftSide) {
			setImageResource(drawableResId);
		} else {
			Matrix flip = new Matrix();
			// Scaling x by -1 mirrors the bitmap left to right when createBitmap applies the
			// matrix.
			flip.preScale(-1, 1);
			Drawable d = context.getResources().getDrawable(drawableResId);
			// The cast requires the drawable resource to be a BitmapDrawable.
			Bitmap bd = ((BitmapDrawable) d).getBitmap();
			Bitmap bd2 = Bitmap.createBitmap(bd, 0, 0, bd.getWidth(), bd.getHeight(), flip, false);
			bd2.setDensity(DisplayMetrics.DENSITY_MEDIUM);
			setImageBitmap(bd2);
		}

	}

	public void setDayNight(DayNightMode mode) {
		switch (mode) {
		case AUTO:
			dayNightAuto = true;
			break;
		case DAY:
			dayNightAuto = false;
			dayEnabled = true;
			break;
		case NIGHT:
			dayNightAuto = false;
			dayEnabled = false;
			break;
		default:
			break;
		}
	}

}
