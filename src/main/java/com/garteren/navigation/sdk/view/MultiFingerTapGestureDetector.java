/*
 * Detects taps and double taps from raw touch events. The first down posts a delayed message. If
 * no second down comes within 300 ms, the handler reports a tap when the finger is up and has
 * moved at most 35 pixels. Separately, each up fires a double tap when the previous recorded up
 * was between 15 and 500 ms earlier. pointerCount counts the fingers since the first down, for
 * listeners to read.
 */
package com.garteren.navigation.sdk.view;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import java.util.Date;

public class MultiFingerTapGestureDetector {
	
	private static final int DOUBLE_TAP_TIMEOUT = 300;
	private static final int MAX_TAP_DISTANCE = 35;
	private static final int DOUBLE_TAP_MIN_DURATION = 15; 
	private static final int DOUBLE_TAP_MAX_DURATION = 500;
	private int pointerCount = 0;
	private long lastActionUpTime = 0;
	private boolean actionUp = false;
	private PointerCoords downCoords = new PointerCoords();
	private PointerCoords upCoords = new PointerCoords();
	/**
	 * Built with the no-argument Handler constructor, it posts to the Looper of the thread that
	 * creates the detector, so that thread needs one.
	 */
	private MultiFingerTapMessageHandler messageHandler = new MultiFingerTapMessageHandler();
	private OnMultiFingerTapGestureListener listener;
	private float distance = 0.0f;

	public MultiFingerTapGestureDetector(OnMultiFingerTapGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event){
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			this.actionUp = false;
			// A down while a tap is still pending counts as a second tap. It cancels the
			// single-tap report and keeps the first down position and distance.
			if (messageHandler.hasMessages(MultiFingerTapMessageHandler.MSG_SINGLE_TAP)){
				messageHandler.removeMessages(MultiFingerTapMessageHandler.MSG_SINGLE_TAP);
			} else {
				event.getPointerCoords(0, this.downCoords);
				this.distance = 0.0f;
				messageHandler.sendEmptyMessageDelayed(MultiFingerTapMessageHandler.MSG_SINGLE_TAP, DOUBLE_TAP_TIMEOUT);
			}
			this.pointerCount = 1;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE){
			// This sums x and y movement instead of taking the straight-line distance. Example: 20
			// right and 20 down gives 40, which is over the 35 limit.
			this.distance = Math.abs(event.getX(0)-this.downCoords.x) + Math.abs(event.getY(0)-this.downCoords.y);
		} else if (event.getAction() == MotionEvent.ACTION_UP){
			this.actionUp = true;
			if (this.lastActionUpTime > 0){
				long diff = new Date().getTime() - this.lastActionUpTime;

				if(diff < DOUBLE_TAP_MAX_DURATION && diff > DOUBLE_TAP_MIN_DURATION){
					this.listener.onMultiFingerDoubleTap(this);
					this.lastActionUpTime = 0;
				}
			}
			// This overwrites the reset to 0 above, so a third quick up can report another double
			// tap.
			this.lastActionUpTime = new Date().getTime();
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
			this.pointerCount++;
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP){
			event.getPointerCoords(0, upCoords);
		}
		return true;
	}

	public float getDownPositionX() {
		return this.downCoords.x;
	}

	public float getDownPositionY() {
		return this.downCoords.y;
	}

	public long getPointerCount() {
		return this.pointerCount;
	}

	public void reset() {
		this.lastActionUpTime = 0;
	}

	public static class SimpleOnMultiFingerTapGestureListener implements OnMultiFingerTapGestureListener{

		@Override
		public boolean onMultiFingerDoubleTap(MultiFingerTapGestureDetector detector) {
			return false;
		}
		
		@Override
		public boolean onMultiFingerTap(MultiFingerTapGestureDetector detector) {
			return false;
		}		
	}

	public interface OnMultiFingerTapGestureListener {
		boolean onMultiFingerTap(MultiFingerTapGestureDetector detector);
		boolean onMultiFingerDoubleTap(MultiFingerTapGestureDetector detector);
	}
	
	public class MultiFingerTapMessageHandler extends Handler {

		public static final int MSG_SINGLE_TAP = 2000;

		@Override
		public void handleMessage(Message msg) {

			if(msg.what == MSG_SINGLE_TAP){
				if (actionUp && distance <= MAX_TAP_DISTANCE){
					MultiFingerTapGestureDetector.this.listener.onMultiFingerTap(MultiFingerTapGestureDetector.this);
				}
				// Once the tap window closes, an earlier up no longer counts toward a double tap.
				MultiFingerTapGestureDetector.this.lastActionUpTime = 0;
			}
			super.handleMessage(msg);
		}
	}
}
