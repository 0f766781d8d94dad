/*
 * Drives the shared speed-and-radar view from POI warner callbacks. onRadarPOI decides whether a
 * warning applies; if so it claims the view and sets the blinker, speed tracker, limit sign and
 * distance bar, otherwise it clears them and releases the view, but only while it holds control.
 * Pause, stop and destroy turn the blinker off, while navigation stop and hide hide the whole
 * warner. Two preferences, both false by default, gate all warnings and the red-light ones.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.MetricFormatter;
import com.garteren.navigation.app.view.SpeedAndRadarView;
import com.garteren.navigation.app.view.SpeedAndRadarView.BlinkerMode;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.POIWarnerInfo;
import com.garteren.navigation.segin.Kernel;

public class POIWarnerControl extends NavigationControl implements ActivityLifecycleListener {

	/**
	 * Fractions of distFar that set blink speed. Example: with distFar 500, below 50 is CONST,
	 * below 125 FASTER, below 300 FAST, and otherwise NORMAL. The smallest fraction is tested
	 * first; testing blinkFast first would catch every nearer distance too.
	 */
	private float blinkFast = 0.6f;
	private float blinkFaster = 0.25f;
	private float keepOn = 0.1f;

	private SpeedAndRadarView view;
	private SharedPreferences preferences;

	public POIWarnerControl(Activity activity) {
		super(activity);
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		view = (SpeedAndRadarView) activity.findViewById(R.id.speedAndRadarView);
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public void onCreate() {}

	@Override
	public void onResume() {}

	@Override
	public void onRestart() {}

	@Override
	public void onStart() {}

	@Override
	public void onPause() {
		view.setBlinkerMode(BlinkerMode.GONE);
	}

	@Override
	public void onStop() {
		view.setBlinkerMode(BlinkerMode.GONE);
	}

	@Override
	public void onDestroy() {
		view.setBlinkerMode(BlinkerMode.GONE);
	}

	@Override
	public void onUpdate(NavigationInformation navInfo) {}

	@Override
	public void onRadarPOI(POIWarnerInfo radarInfo, int currentSpeed, boolean warning) {
		// A warning needs the flag, the visibility preference, a non-NONE type, the red-light
		// preference for red lights, and a positive limit. Zones pass at any distance; other types
		// pass only within distFar.
		if (warning && isPOIWarnerVisible() && radarInfo.getType() != POIWarnerType.NONE.getValue() && ((radarInfo.getType() != POIWarnerType.RED_LIGHT.getValue() || isRedLightWarnerActive()))
				&& (radarInfo.getType() == POIWarnerType.ZONE.getValue() || radarInfo.getDistance() <= radarInfo.getDistFar()) && radarInfo.getVelocity() > 0) {

			// When another owner holds the view, this call returns without drawing anything.
			if (!view.claimControl(this)) {
				return;
			}

			// Speeds are compared in raw units below; the converted values are used only for
			// display.
			int actualSpeed = MetricFormatter.convertVelocityToCurrentCountryUnit(currentSpeed, false);
			int speedWarningLimit = MetricFormatter.convertVelocityToCurrentCountryUnit(radarInfo.getVelocity(), true);

			if (currentSpeed > radarInfo.getVelocity()) { // too fast

				// for camera, animate how near we are
				if (radarInfo.getType() != POIWarnerType.ZONE.getValue()) {
					if (radarInfo.getDistance() < radarInfo.getDistFar() * keepOn) {
						view.setBlinkerMode(BlinkerMode.CONST);
					} else if (radarInfo.getDistance() < radarInfo.getDistFar() * blinkFaster) {
						view.setBlinkerMode(BlinkerMode.FASTER);
					} else if (radarInfo.getDistance() < radarInfo.getDistFar() * blinkFast) {
						view.setBlinkerMode(BlinkerMode.FAST);
					} else {
						view.setBlinkerMode(BlinkerMode.NORMAL);
					}

					view.showSpeedTracker(actualSpeed, Kernel.getInstance().isInTunnel(), true);

					view.showSign(speedWarningLimit, true);
				}

			} else { // not too fast
				if (radarInfo.getType() != POIWarnerType.ZONE.getValue()) {
					view.setBlinkerMode(BlinkerMode.OFF);

					view.showSpeedTracker(actualSpeed, Kernel.getInstance().isInTunnel(), false);

					view.showSign(speedWarningLimit, false);
				}
			}

			if (radarInfo.getType() != POIWarnerType.ZONE.getValue()) {
				view.showDistToRadar(radarInfo.getDistance(), radarInfo.getDistFar());
			}
		} else {
			// Only the current holder clears the view, so another control's display is left
			// untouched.
			if (view.hasControl(this)) {
				view.setBlinkerMode(BlinkerMode.GONE);
				view.hideSpeedTracker();
				view.hideSign();
				view.hideDistToRadar();

				view.releaseControl(this);
			}
		}
	}

	@Override
	public void onAreaAlert(int areaId, String languageCode) {}

	@Override
	public void onNavigationStopped() {
		super.onNavigationStopped();
		view.hidePoiWarner();
	}

	@Override
	public void hide() {
		view.hidePoiWarner();
	}

	@Override
	public void onSpeedLimit(int sign, int signBackground, boolean tmpSpeedLimitActive, boolean speedLimitAhead, int maxSpeed, int driveOver, long fromMidnight, long toMidnight, int days,
			int weather, int length) {}

	/**
	 * Both preference readers default to false.
	 */
	private boolean isRedLightWarnerActive() {
		return preferences.getBoolean("poi_warner_traffic_light_enable", false);
	}

	private boolean isPOIWarnerVisible() {
		return preferences.getBoolean("poi_warner_visibility_enable", false);
	}
}
