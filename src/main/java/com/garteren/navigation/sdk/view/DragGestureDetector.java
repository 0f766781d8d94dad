/*
 * Turns touch events into drag begin, step and end callbacks once pointer 0 has moved more than 50
 * pixels from where it went down. onTouchEvent also takes a flag saying whether another detector
 * already used the event. A consumed move ends any drag in progress. During onDrag, getOldPos and
 * getCurrPos hold the previous and current positions of pointer 0.
 */
package com.garteren.navigation.sdk.view;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

public class DragGestureDetector {

    private OnDragGestureListener listener;
    private PointerCoords oldPos = new PointerCoords();
    private PointerCoords currPos = new PointerCoords();
    private boolean isInProgress = false;

    public DragGestureDetector(OnDragGestureListener listener){
        this.listener = listener;
    }

    public boolean isInProgress(){
        return this.isInProgress;
    }

    /**
     * Returns the live object, not a copy. Later events overwrite it in place or replace it, so
     * read it during the callback.
     */
    public PointerCoords getOldPos(){
        return this.oldPos;
    }

    public PointerCoords getCurrPos(){
        return this.currPos;
    }

    public boolean onTouchEvent(MotionEvent event, boolean isConsumed) {

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            this.oldPos = new PointerCoords();
            event.getPointerCoords(0, this.oldPos);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE){
            if (!isConsumed){
                event.getPointerCoords(0, this.currPos);
                if(!isInProgress()){
                    // Example: a down at (100,100) and a move to (131,140) give about 50.6, which
                    // starts a drag; (130,140) gives exactly 50 and does not.
                    double distance = distance(this.currPos.x, this.currPos.y, this.oldPos.x, this.oldPos.y);
                    if (distance > 50){
                        this.isInProgress = true;
                        this.listener.onDragBegin(this);
                        // Re-anchoring here makes the first onDrag step start where the threshold
                        // was crossed, not at the down point.
                        event.getPointerCoords(0, this.oldPos);
                    }
                } else {
                    // onDrag runs before oldPos advances, so the listener sees exactly one move
                    // step between the old and current positions.
                    this.listener.onDrag(this);
                    event.getPointerCoords(0, this.oldPos);
                }
            } else {
                // A move taken by another detector ends the drag, and re-anchoring oldPos below
                // keeps a later move from jumping by the distance covered meanwhile.
                if(isInProgress()){
                    this.listener.onDragEnd(this);
                    this.isInProgress = false;
                }
                event.getPointerCoords(0, this.oldPos);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP | event.getActionMasked() == MotionEvent.ACTION_CANCEL | event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            if (event.getPointerCount() == 1) {
                if (isInProgress){
                    this.listener.onDragEnd(this);
                    this.isInProgress = false;
                }
                this.oldPos = new PointerCoords();
            } else {
                // When pointer 0 lifts while others remain, pointer 1's position becomes the
                // anchor, so later moves read at index 0 continue from the remaining finger.
                if (event.getActionIndex() == 0){
                    event.getPointerCoords(1, this.oldPos);
                }
            }
        }
        return true;
    }

    private double distance(float x1, float y1, float x2, float y2){
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        return Math.sqrt(dx*dx + dy*dy);
    }

    public OnDragGestureListener getListener(){
        return this.listener;
    }

    public interface OnDragGestureListener {
        boolean onDrag(DragGestureDetector detector);
        boolean onDragEnd(DragGestureDetector detector);
        boolean onDragBegin(DragGestureDetector detector);
    }

    public static class SimpleOnDragGestureListener implements OnDragGestureListener {

        @Override
        public boolean onDrag(DragGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onDragEnd(DragGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onDragBegin(DragGestureDetector detector) {
            return false;
        }
    }
}
