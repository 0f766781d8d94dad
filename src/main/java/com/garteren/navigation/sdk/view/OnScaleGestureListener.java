package com.garteren.navigation.sdk.view;

import com.garteren.navigation.sdk.compatibility.ScaleGestureDetector;

/** Listener of the compatibility ScaleGestureDetector; it also tells whether a scale is in progress. */
public interface OnScaleGestureListener {
	boolean onScaleBegin(ScaleGestureDetector detector);

	boolean onScale(ScaleGestureDetector detector);

	void onScaleEnd(ScaleGestureDetector detector);

	/**
	 * The compatibility detector calls only the three callbacks above, never this one.
	 */
	boolean isInProgress();
}
