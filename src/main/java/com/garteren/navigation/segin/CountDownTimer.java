package com.garteren.navigation.segin;

/**
 * Count-down timer that is advanced manually by calling update()
 * and can be paused and restarted from outside the class
 */
public class CountDownTimer {


    /**
     * Both callbacks run on whichever thread calls update().
     */
    public interface OnCountDown {
        void onTick(int millisUntilFinished);
        void onFinished();
    }

    boolean paused = false;
    int millisUntilFinished = 0;

    private long lastUpdateTime = System.currentTimeMillis();
    private CountDownTimer.OnCountDown onCountDownListener;

    /**
     * Sets and starts timer
     * @param millisInFuture The number of millis in the future to set the timer to
     * @param onCountDownListener Can be null to ignore
     */
    public void reStart(int millisInFuture, final OnCountDown onCountDownListener){
        millisUntilFinished = millisInFuture;
        this.onCountDownListener = onCountDownListener;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public void pause(){
        paused = true;
    }

    public void unPause(){
        paused = false;
    }

    /**
     * Calculates and sets the current time
     * Should be called in a regular interval to ensure
     * precision
     */
    public void update(){

        long currentTimeMilis = System.currentTimeMillis();

        if(! paused) {
            // Time passed while paused is never subtracted, because lastUpdateTime still advances
            // below.
            millisUntilFinished -= (currentTimeMilis - this.lastUpdateTime);

            // onFinished fires on every update once the count reaches 0, not just once, until
            // reStart is called.
            if (millisUntilFinished <= 0) {
                millisUntilFinished = 0;
                if (onCountDownListener != null)
                    onCountDownListener.onFinished();
            } else if (onCountDownListener != null) {
                onCountDownListener.onTick(millisUntilFinished);
            }
        }
        // Always updated, even when paused, so unpausing does not count the paused gap.
        lastUpdateTime = currentTimeMilis;
    }
}
