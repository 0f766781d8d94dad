/*
 * Tracks the angle of the line between two pointers and reports rotation steps to a listener.
 * onTouchEvent takes a flag saying whether another detector already used the event. A step is
 * reported only when the angle has moved more than minDifference degrees from the last reported
 * angle. The pointers must also be more than minDistance apart, as a fraction of the view
 * diagonal. The first reported step fires onRotateBegin, and a second pointer lifting fires
 * onRotateEnd.
 */
package com.garteren.navigation.sdk.view;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;

public class RotateGestureDetector {
	
	private OnRotateGestureListener listener;
	private View view;
	private int angle = 0;
	private int angleDifference = 0;
	private int totalAngle = 0;
	private int minDifference = 7;
	private float minDistance = 0.3f;
	private boolean isInProgress = false;
	private float focusX;
	private float focusY;

	public RotateGestureDetector(OnRotateGestureListener listener, View view){
		this.listener = listener;
		this.view = view;
	}
	
	public RotateGestureDetector(OnRotateGestureListener listener, View view, int minDifference){
		this(listener, view);
		this.minDifference = minDifference;
	}
	
	public boolean onTouchEvent(MotionEvent event, boolean isConsumed) {
		
		if (!isConsumed) {
			if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
				if (event.getPointerCount() == 2) {
					PointerCoords coord1 = new PointerCoords();
					PointerCoords coord2 = new PointerCoords();
					event.getPointerCoords(0, coord1);
					event.getPointerCoords(1, coord2);
		
					// On this same event the two-pointer block below sees a difference of zero, so
					// a new second finger only sets the base angle.
					this.angle = this.calculateAngle(coord1, coord2);
				}
			}
			if (event.getPointerCount() == 2) {
				
				PointerCoords coord1 = new PointerCoords();
				PointerCoords coord2 = new PointerCoords();
	
				event.getPointerCoords(0, coord1);
				event.getPointerCoords(1, coord2);
	
				int currAngle = this.calculateAngle(coord1, coord2);
				this.angleDifference = this.angle - currAngle;
				if (angleDifference > minDifference || angleDifference < -minDifference) {
					// distance returns a fraction of the view diagonal. On a 600 by 800 view
					// (diagonal 1000), fingers 300 pixels apart give 0.3, which is not above the
					// default of 0.3.
					if (distance(coord1, coord2) > minDistance) {
						if (!isInProgress) {
							// The focus is the midpoint at the first reported step and is not
							// updated afterwards.
							this.focusX = (coord1.x + coord2.x)/2;
							this.focusY = (coord1.y + coord2.y)/2;
							listener.onRotateBegin(this);
							this.isInProgress = true;
						}
						// Base moves only when a step is reported, so small steps pile up until
						// they pass the threshold. Only reported steps are summed, and never reset here.
						this.totalAngle += this.angleDifference;
						this.angle = currAngle;
						listener.onRotate(this);
					}
				}
			}
			// getPointerCount still includes the lifting finger, so a count of 2 means one finger
			// will remain.
			if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && 
					event.getPointerCount() == 2){
				if(this.isInProgress){
					this.isInProgress = false;
					this.listener.onRotateEnd(this);
				}
			}
		}
		return true;
	}
	
	public OnRotateGestureListener getListener(){
		return this.listener;
	}
	
	public int getAngle(){
		return this.angle;
	}
	
	public int getAngleDifference(){
		return this.angleDifference;
	}
	
	public int getTotalAngle(){
		return this.totalAngle;
	}
	
	public boolean isInProgress(){
		return this.isInProgress;
	}
	
	public float distance(PointerCoords coord1, PointerCoords coord2){
		return ((float)(Math.sqrt((Math.abs((coord1.x-coord2.x))*Math.abs((coord1.x-coord2.x))) + 
				(Math.abs((coord1.y-coord2.y))*Math.abs((coord1.y-coord2.y))))) / 
				(float) Math.sqrt(view.getWidth()*view.getWidth() + view.getHeight()*view.getHeight()));
	}
	
	/**
	 * Returns whole degrees for the vector from pointer 2 to pointer 1. Example: x 10, y 10 gives
	 * 90 minus 45, which is 45; x -10, y 10 gives 135; x 10, y -10 gives 315; x -10, y -10 gives
	 * 225. The axes map to 0, 90, 180 and 270.
	 */
	private int calculateAngle(PointerCoords coord1, PointerCoords coord2){
		int x = (int) (coord1.x-coord2.x);
		int y = (int) (coord1.y-coord2.y);
		
		int angle = 0;
		if (y == 0){
			if (x >= 0){
				angle = 0;
			} else {
				angle = 180;
			}
		} else if (x == 0){
			if (y >= 0){
				angle = 90;
			} else {
				angle = 270;
			}
		} else {
			angle = (int)Math.abs((Math.atan((double) x/y)*180/Math.PI));
			
			if (y < 0){
				if (x >= 0){
					angle = 270 + angle;
				} else {
					angle = 270 - angle;
				}
			} else {
				if (x >= 0){
					angle = 90 - angle;
				} else {
					angle = 90 + angle;
				}
			}
		}
		return angle;
	}
	
	public float getFoxusX(){
		return this.focusX;
	}
	
	public float getFoxusY(){
		return this.focusY;
	}
	
	public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {

		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onRotateEnd(RotateGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onRotateBegin(RotateGestureDetector detector) {
			return false;
		}

	}
	
	public interface OnRotateGestureListener {
		boolean onRotate(RotateGestureDetector detector);
		boolean onRotateEnd(RotateGestureDetector detector);
		boolean onRotateBegin(RotateGestureDetector detector);
	}
}
