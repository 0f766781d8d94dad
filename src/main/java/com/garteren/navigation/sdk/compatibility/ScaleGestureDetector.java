/*
 * Wraps a platform android.view.ScaleGestureDetector and forwards its begin, scale and end
 * callbacks to an sdk.view.OnScaleGestureListener, handing over this wrapper instead of the
 * platform detector. Touch events go in through onTouchEvent, and the span, focus and scale factor
 * getters read straight from the wrapped detector.
 */
package com.garteren.navigation.sdk.compatibility;

import android.content.Context;
import android.view.MotionEvent;

import com.garteren.navigation.sdk.view.OnScaleGestureListener;

/**
 * Scale gesture detector with the API of android.view.ScaleGestureDetector that reports to an
 * sdk.view.OnScaleGestureListener.
 */
public class ScaleGestureDetector {

	private final android.view.ScaleGestureDetector detector;

	public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
		detector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {
					public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
						// Passes this wrapper rather than d, so listeners only see the
						// compatibility type; returning false here makes the platform detector
						// ignore the rest of that gesture.
						return listener.onScaleBegin(ScaleGestureDetector.this);
					}

					public boolean onScale(android.view.ScaleGestureDetector d) {
						return listener.onScale(ScaleGestureDetector.this);
					}

					public void onScaleEnd(android.view.ScaleGestureDetector d) {
						listener.onScaleEnd(ScaleGestureDetector.this);
					}
				});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public boolean isInProgress() {
		return detector.isInProgress();
	}

	public float getCurrentSpan() {
		return detector.getCurrentSpan();
	}

	public float getFocusX() {
		return detector.getFocusX();
	}

	public float getFocusY() {
		return detector.getFocusY();
	}

	public float getScaleFactor() {
		return detector.getScaleFactor();
	}
}
