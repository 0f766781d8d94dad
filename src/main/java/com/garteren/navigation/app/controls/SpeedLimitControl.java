package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.MetricFormatter;
import com.garteren.navigation.app.view.SpeedAndRadarView;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.segin.Kernel;

/**
 * Control used in the navigation view to show the current Speed Limit
 */
public class SpeedLimitControl extends NavigationControl {

    /**
     * Minimum gap in milliseconds between two overspeed sounds, so 20000 allows at most one sound
     * every 20 seconds while the driver stays too fast.
     */
    private static final long TIME_BETWEEN_WARNING_SOUNDS = 20000;

    private static final String DBG_TAG = "";

    private SharedPreferences preferences;
    private SpeedAndRadarView view;

    /**
     * Time of the last overspeed sound in milliseconds; it starts at 0, so the first overspeed
     * after startup always passes the 20 second gap.
     */
    private long lastSpeedWarning;
    private MediaPlayer mp;

    public SpeedLimitControl(Activity activity) {
        super(activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        view = (SpeedAndRadarView) activity.findViewById(R.id.speedAndRadarView);
    }

    /**
     * Comparisons use the raw limit and speed as delivered; only the values shown on screen are
     * converted to the country unit. A limit of 0 or less means no momentary limit.
     */
    @Override
    public void onSpeedLimit(final int soll, final int truckSoll, final boolean sollTempo, final boolean truckSollTempo,
            int curveVelocity, final int safetyVelocity, long turnarroundDistance, long turnaroundTime, int remainingBorderCrossings, int borderCrossingDistance,
            final int ist) {

        // The base class gets every event first, even when this control then clears its display.
        super.onSpeedLimit(soll, truckSoll, sollTempo, truckSollTempo, curveVelocity, safetyVelocity, turnarroundDistance, turnaroundTime,
                remainingBorderCrossings, borderCrossingDistance, ist);

        // if the speedcam warner is off and the view is free
        if (!isSpeedcamWarnerActive() && view.isFree()) {
            // make sure everything is removed
            view.hideSpeedTracker();
            view.hideSign();
            return;
        }

        // choose normal speed limit or truck speed limit
        int sollMS = soll;
        // With a truck profile the truck limit and truck tempo flag replace the normal ones, both
        // for the comparison and for the shown sign.
        boolean sollTempoFinal = sollTempo;
        boolean useTruckSpeedLimits = Kernel.getInstance().getProfileManager().isTruckProfile();
        if (useTruckSpeedLimits) {
            sollMS = truckSoll;
            sollTempoFinal = truckSollTempo;
        }

        // The limit is converted with the second argument true and the current speed with false,
        // so the two displayed numbers may round differently.
        int sollFinal = MetricFormatter.convertVelocityToCurrentCountryUnit(sollMS, true);

        int istFinal = MetricFormatter.convertVelocityToCurrentCountryUnit(ist, false);

        // if we have a limit
        if (sollMS > 0) {

            // When the view is not free, another warning owns it and this control leaves the sign
            // and tracker untouched.
            if (view.isFree()) {

                if (ist > sollMS) {
                    // if we are in tunnel, avoid phantom warnings.
                    if (!Kernel.getInstance().isInTunnel()) {
                        view.showSign(sollFinal, true);

                        // how much time passed since last warning?
                        long currentTime = System.currentTimeMillis();
                        // If the system clock is set back, elapsedTime turns negative and the
                        // sound stays muted until the 20 second gap passes again.
                        long elapsedTime = currentTime - lastSpeedWarning;

                        // if we over speed
                        // print warning sound / message
                        // but not too often
                        // if speedcam warner is used, warn later depending on tolerance (this is the only warning)
                        if (elapsedTime > TIME_BETWEEN_WARNING_SOUNDS && (ist - getSpeedcamWarnerOverspeed() > sollMS)) {

                            // The sound needs the speed to exceed the limit by more than the
                            // configured tolerance, so it can stay silent while the sign already
                            // shows as exceeded.
                            playOverspeedSound();

                            lastSpeedWarning = currentTime;
                        }
                        // The tracker turns red only past the tolerance; between the limit and
                        // limit plus tolerance it shows the speed without red.
                        if (ist - getSpeedcamWarnerOverspeed() > sollMS) {
                            // make box red
                            view.showSpeedTracker(istFinal, false, true);
                        } else {
                            view.showSpeedTracker(istFinal, false, false);
                        }

                    } else {
                        // In a tunnel the sign stays visible but not as exceeded, and the speed
                        // tracker is removed.
                        view.showSign(sollFinal, false);
                        view.hideSpeedTracker();
                    }
                } else {
                    // show the sign unless the tempo flag is set for a non-truck profile
                    if (!sollTempoFinal || (sollTempoFinal && useTruckSpeedLimits)) {
                        view.showSign(sollFinal, false);
                        view.hideSpeedTracker();
                    } else {
                        view.hideSpeedTracker();
                        view.hideSign();
                    }
                }
            }
        } else {
            // we have no momentary limit anymore //no more warning or speed sign used
            if (view.isFree()) {
                view.hideSpeedTracker();
                view.hideSign();
            }
        }
    }

    @Override
    public void onNavigationStopped() {
        super.onNavigationStopped();
        view.hideSpeedTracker();
        view.hideSign();
    }

    @Override
    public void hide() {
        view.hideSpeedTracker();
        view.hideSign();
    }

    @Override
    public void onAreaAlert(int level, final String sound) {
        // nothing to do
    }

    @Override
    public String getName() {
        return "SpeedLimitControl";
    }

    /**
     * Plays the configured sound if the user is overspeeding
     */
    private void playOverspeedSound() {
        // The preference holds a raw resource name; the default "empty" falls through to the
        // warning below unless a resource has that name.
        String overSpeedSound = preferences.getString("speedcam_warner_overspeed_sound", "empty");
        // getIdentifier returns 0 for an unknown name, which is the not-found case checked next.
        int soundId = view.getResources().getIdentifier(overSpeedSound, "raw", view.getContext().getPackageName());

        if(soundId != 0) {
            // The previous player is released first, so only one overspeed sound holds a
            // MediaPlayer at a time.
            cleanMediaPlayer();
            mp = MediaPlayer.create(view.getContext(), soundId);
            Log.d(DBG_TAG, "SpeedLimitControl :: playing overspeed sound");
            // MediaPlayer.create returns null when the resource cannot be prepared; then nothing
            // plays.
            if(mp != null) {
                mp.start();
            }
        } else {
            Log.w("", "No overspeed sound (SharedPreference) found for preference key speedcam_warner_overspeed_sound!");
        }
    }

    /**
     * Releases the system resources occupied by the MediaPlayer object
     */
    private void cleanMediaPlayer() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }


    /**
     * @return true, if the speedcam warner is activated
     */
    private boolean isSpeedcamWarnerActive() {
        // A missing preference counts as enabled.
        return preferences.getBoolean("speedcam_warner_enable", true);
    }

    /**
     * @return the set speed tolerance for the speedcam warner
     */
    private int getSpeedcamWarnerOverspeed() {
        // Tolerance as the user set it, in the current country unit; 0 when unset.
        int overspeed = preferences.getInt("speedcam_warner_set_speed", 0);

        int metric;
        try {
            // If the metric setting cannot be read, the value counts as 0 and no conversion takes
            // place.
            metric = NavigationSDK.getMetric();
        } catch (NavigationException e) {
            metric = 0;
        }

        // if we use imperial units, we have to convert to km/h
        if (metric > 0) {
            // Adding 0.5 before the int cast rounds to the nearest whole value, e.g. 6.4 becomes 6
            // and 6.6 becomes 7.
            overspeed = (int) (MetricFormatter.localizedUnitToKm(overspeed) + 0.5);
        }

        return overspeed;

    }
}
