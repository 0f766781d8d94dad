/*
 * Draws a horizontal switch with one icon per state and a slider bitmap that the user drags across
 * it. During a drag the slider follows the finger. On release or cancel it snaps to the field
 * under the finger, stores that index and notifies the listener. toggleState steps to the next
 * state and wraps to zero. onDraw needs at least two state bitmaps, supplied by a constructor or
 * setStateDrawables.
 */
package com.garteren.navigation.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.garteren.navigation.app.view.OnSelectionChangedListener;
import com.garteren.navigation.segin.Log;
import com.garteren.navigator.app.R;

import java.util.ArrayList;

public class MultiStateSwitch extends View {
	/**
	 * The positioned image is drawn at rest; the moving image is drawn while a drag is under way.
	 */
	private Bitmap sliderDrawablePositioned, sliderDrawableMoving;
	private OnSelectionChangedListener onSelectionChangedListener;
	private ArrayList<Bitmap> stateDrawables;
	private int sliderPosition = 0;
	/**
	 * Index of the selected state, from 0 to numberOfStates - 1.
	 */
	private int actualField;
	/**
	 * When true, the next draw recomputes sliderPosition from actualField instead of keeping the
	 * dragged position.
	 */
	private boolean firstDrawing = true;
	private int numberOfStates;
	private boolean moving = false;

	public MultiStateSwitch(Context context, AttributeSet attrs, int defStyle, ArrayList<Bitmap> stateDrawables,
			int actualField) {
		super(context, attrs, defStyle);
		setStateDrawables(stateDrawables, actualField);
		setSliderDrawable(context);
	}

	public MultiStateSwitch(Context context, AttributeSet attrs, ArrayList<Bitmap> stateDrawables, int actualField) {
		super(context, attrs);
		setStateDrawables(stateDrawables, actualField);
		initialize(context);
	}

	public MultiStateSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public MultiStateSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public MultiStateSwitch(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		setSliderDrawable(context);
	}

	public void setOnSelectionChanged(OnSelectionChangedListener onSelectionChangedListener) {
		this.onSelectionChangedListener = onSelectionChangedListener;
	}

	public void setStateDrawables(ArrayList<Bitmap> stateDrawables, int actualField) {
		this.stateDrawables = stateDrawables;
		this.actualField = actualField;
		// A null list leaves numberOfStates at its previous value.
		if (stateDrawables != null) {
			numberOfStates = stateDrawables.size();
		}
	}

	public void toggleState() {
		// Advances to the next state and wraps after the last; with three states, 2 goes to 0. The
		// slider moves on the next draw.
		if (actualField + 1 < stateDrawables.size()) {
			actualField++;
		} else {
			actualField = 0;
		}
		firstDrawing = true;
		invalidate();
		if (onSelectionChangedListener != null) {
			onSelectionChangedListener.selectionChanged(actualField);
		}
	}

	public boolean onTouchEvent(android.view.MotionEvent event) {
		int selectedState = 0;
		float sliderSize = calculateSliderSizeScaleFactorX();
		// A quarter of the slider's drawn width. The slider centre is kept at least this far from
		// either edge.
		int scaledWidthOfSlider = (int) (sliderSize * sliderDrawablePositioned.getWidth() / 4.0f);
		int sliderLeftShiftedCenterBorder = scaledWidthOfSlider;
		int sliderRightShiftedCenterBorder = getWidth() - scaledWidthOfSlider;
		int newX = (int) event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			moving = false;
			// The first field selects state 0 and the last field selects numberOfStates - 1. Any
			// other position selects field newX / fieldWidth, with the slider centred in it. For
			// example, with width 300 and 3 states, newX 150 selects state 1 and centres the
			// slider at 150.
			if (newX < (getWidth() / numberOfStates)) {
				sliderPosition = sliderLeftShiftedCenterBorder;
			} else if (newX >= (getWidth() * (numberOfStates - 1) / numberOfStates)) {
				selectedState = numberOfStates - 1;
				sliderPosition = sliderRightShiftedCenterBorder;
			} else {
				// The integer division happens before the float conversion, so the field width is
				// rounded down.
				float fieldWidth = getWidth() / numberOfStates;
				selectedState = (int) (newX / fieldWidth);
				sliderPosition = (int) (fieldWidth / 2f + fieldWidth * selectedState);
			}
			actualField = selectedState;
			informOnSelectionChangedRegistratedComponents(selectedState);

			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			ViewParent parent = getParent();
			if (parent != null) {
				// Stops a scrolling parent from taking over the gesture while the slider is
				// dragged.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			moving = true;
			// Inside the borders the slider follows the finger. At or past a border it is pinned
			// there and drawn with the resting image.
			if (newX >= sliderLeftShiftedCenterBorder && newX < sliderRightShiftedCenterBorder) {
				sliderPosition = newX;
			}
			if (newX < sliderLeftShiftedCenterBorder) {
				sliderPosition = sliderLeftShiftedCenterBorder;
				moving = false;
			}
			if (newX >= sliderRightShiftedCenterBorder) {
				sliderPosition = sliderRightShiftedCenterBorder;
				moving = false;
			}
			Log.e("Slider", "Slider: " + sliderPosition);
			invalidate();
			break;
		// Handled the same way as ACTION_UP, so a cancelled gesture also selects a state and
		// notifies the listener.
		case MotionEvent.ACTION_CANCEL:
			moving = false;
			if (newX < (getWidth() / numberOfStates)) {
				sliderPosition = sliderLeftShiftedCenterBorder;
			} else if (newX >= (getWidth() * (numberOfStates - 1) / numberOfStates)) {
				selectedState = numberOfStates - 1;
				sliderPosition = sliderRightShiftedCenterBorder;
			} else {
				float fieldWidth = getWidth() / numberOfStates;
				selectedState = (int) (newX / fieldWidth);
				sliderPosition = (int) (fieldWidth / 2f + fieldWidth * selectedState);
			}
			actualField = selectedState;
			informOnSelectionChangedRegistratedComponents(selectedState);

			invalidate();
			break;
		default:
			Log.e("Slider", "Slider: Action: " + event.getAction());
		}
		// Returning true consumes every event, including ACTION_DOWN, so this view receives the
		// rest of the gesture.
		return true;
	}

	private void informOnSelectionChangedRegistratedComponents(int newPos) {
		if (onSelectionChangedListener != null) {
			onSelectionChangedListener.selectionChanged(newPos);
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (numberOfStates < 2) {
			// info has to be set, before this widget is really displayed
			throw new RuntimeException("MultiStateSwitch: Number of states to small.");
		}
		// The slider is drawn first, so the icons appear on top of it.
		drawSlider(canvas);
		drawStateIcons(canvas);
	}

	private void drawStateIcons(Canvas canvas) {
		Matrix scaleAndTrans = new Matrix();
		Bitmap stateDrawable = stateDrawables.get(0);
		float scaleFactor = calculateIconScaleFactor(0);
		scaleAndTrans.postScale(scaleFactor, scaleFactor);
		// The first icon is centred in the first half-field, then shifted left by an eighth of the
		// slider's unscaled width times the icon scale.
		scaleAndTrans.postTranslate(getWidth() * 1 / (numberOfStates * 2) - stateDrawable.getWidth() / 2 * scaleFactor
				- sliderDrawablePositioned.getWidth() / 8 * scaleFactor, 0);
		canvas.drawBitmap(stateDrawable, scaleAndTrans, null);
		// Middle icons step by two from index 1. Each is placed at getWidth() / (numberOfStates -
		// 1), so with three states the single middle icon sits at the centre.
		for (int i = 1; i < numberOfStates - 1; i += 2) {
			stateDrawable = stateDrawables.get(i);
			scaleFactor = calculateIconScaleFactor(i);
			scaleAndTrans.reset();
			scaleAndTrans.postScale(scaleFactor, scaleFactor);
			scaleAndTrans.postTranslate(getWidth() / (numberOfStates - 1) - stateDrawable.getWidth() / 2 * scaleFactor,
					0);
			canvas.drawBitmap(stateDrawable, scaleAndTrans, null);
		}
		scaleAndTrans.reset();
		stateDrawable = stateDrawables.get(numberOfStates - 1);
		scaleFactor = calculateIconScaleFactor(numberOfStates - 1);
		scaleAndTrans.postScale(scaleFactor, scaleFactor);
		// Mirrors the first icon: it is centred in the last half-field and shifted right by the
		// same amount.
		scaleAndTrans.postTranslate(getWidth() * (numberOfStates * 2 - 1) / (numberOfStates * 2)
				- stateDrawable.getWidth() / 2 * scaleFactor + sliderDrawablePositioned.getWidth() / 8 * scaleFactor, 0);
		canvas.drawBitmap(stateDrawable, scaleAndTrans, null);
	}

	private void drawSlider(Canvas canvas) {
		Matrix scaleAndTrans = new Matrix();
		// The position is derived from actualField only on the first draw or after toggleState.
		// Otherwise the position set by touch is kept.
		if (firstDrawing) {
			calculateSliderPosition(actualField);
			firstDrawing = false;
		}
		float sliderSizeScaleFactorX = calculateSliderSizeScaleFactorX();
		scaleAndTrans.postScale(sliderSizeScaleFactorX, calculateSliderSizeScaleFactorY());
		scaleAndTrans.postTranslate(sliderPosition - sliderDrawablePositioned.getWidth() * sliderSizeScaleFactorX / 2f,
				0);
		if (moving) {
			canvas.drawBitmap(sliderDrawableMoving, scaleAndTrans, null);
		} else {
			canvas.drawBitmap(sliderDrawablePositioned, scaleAndTrans, null);
		}
	}

	private float calculateIconScaleFactor(int which) {
		Bitmap draw = stateDrawables.get(which);
		// Scales each icon so its height fills the view height.
		return (float) getHeight() / draw.getHeight();
	}

	private float calculateSliderSizeScaleFactorX() {
		int sizePerState = getWidth() / numberOfStates;
		// Makes the slider 1.75 field widths wide. For example, width 300 with 3 states gives
		// fields of 100, so the slider is drawn 175 pixels wide.
		return (float) sizePerState / (sliderDrawablePositioned.getWidth()) * (1.75f);
	}

	private float calculateSliderSizeScaleFactorY() {
		return (float) getHeight() / (sliderDrawablePositioned.getHeight());
	}

	private void setSliderDrawable(Context context) {
		sliderDrawablePositioned = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.switch_thumb_pressed_holo_dark);
		sliderDrawableMoving = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.switch_thumb_moved_holo_dark);
	}

	private void calculateSliderPosition(int state) {
		float sliderSize = calculateSliderSizeScaleFactorX();
		// Here 2 is subtracted before truncation, so the snapped end position is 2 pixels nearer
		// the edge than the touch border.
		int scaledWidthOfSlider = (int) (sliderSize * sliderDrawablePositioned.getWidth() / 4.0f - 2f);
		int sliderLeftShiftedCenterBorder = scaledWidthOfSlider;
		int sliderRightShiftedCenterBorder = getWidth() - scaledWidthOfSlider;
		if (state == 0) {
			sliderPosition = sliderLeftShiftedCenterBorder;
		} else if (state == numberOfStates - 1) {
			sliderPosition = sliderRightShiftedCenterBorder;
		} else {
			// A middle state goes where drawStateIcons puts middle icons; with width 300 and 3
			// states that is 150.
			sliderPosition = getWidth() / (numberOfStates - 1);
		}
	}
}
