package com.garteren.navigation.app.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.CountryModel;

/**
 * Bundling of several Widgets in one container.
 * <p>
 * Widgets: <br>
 * <ul>
 * <li>Radar POI Warner</li>
 * <li>Speed Limit Icon</li>
 * </ul>
 * 
 * Layout: cmp_speed_limit.xml
 * 
 */
public class SpeedAndRadarView extends FrameLayout {

	// POI WARNER colors
	private static int	normalTextColor		= Color
													.parseColor("#FFFFFF");
	private static int	overspeedTextColor	= Color
													.parseColor("#ff6f6f");

	// Modes of the LED blinker
	public enum BlinkerMode {
		/**
		 * GONE hides the LED and stops the blinker; OFF keeps the LED visible but dark; CONST
		 * keeps it lit without rescheduling.
		 */
		GONE, OFF, NORMAL, FAST, FASTER, CONST

	}

	// The controlling widget
	private NavigationControl controller;

	// POI WARNER related fields
	private View						poiMain;
	private View						speedSignMain;
	private LinearLayout				poiInner;
	private TextView					speedTracker;
	private TextView					distToRadarText;
	private ProgressBar					distToRadar;
	private View						led;

	// LIMIT related fields
	private TextView					speedSignSpeed;
	private ImageView					speedSignImage;

	// LED logic related fields
	private BlinkerRunnable				blinkRunnable;
	private Handler						blinkHandler;

	/**
	 * Gives control of this widget to the given controller.
	 * <p>
	 * Can only be used, if this widget is free, i.e. does not yet have a
	 * controller, or if the given widget is already the controller.
	 * 
	 * @return true, if the move was successful, i.e. the widget is now
	 *         controlled by c
	 */
	public boolean claimControl(final NavigationControl c) {
		// Re-claiming by the current controller succeeds, so repeated claims from the same control
		// are harmless.
		if (isFree() || hasControl(c)) {
			this.controller = c;
			return true;
		}
		return false;
	}

	/**
	 * Orders the widget to free itself.
	 * <p>
	 * Only works if this widget is free or if c actually has the control.
	 * 
	 * @param c
	 * @return true If successful, i.e. c has control or this is free.
	 */
	public boolean releaseControl(final NavigationControl c) {
		// Releasing a free widget also returns true; a different controller can never release it.
		if (isFree() || hasControl(c)) {
			this.controller = null;
			return true;
		}
		return false;
	}

	/**
	 * Return true if the widget is free and no one controls it.
	 * 
	 * @return true, if this is free.
	 */
	public boolean isFree() {
		return controller == null;
	}

	/**
	 * Returns true, if c has control of the widget.
	 */
	public boolean hasControl(final NavigationControl c) {
		return this.controller == c;
	}

	// ///////////////////////
	// // LAYOUT /////////////
	// ///////////////////////

	public SpeedAndRadarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.cmp_speed_limit, this, true);

		// Bind to GUI Identifier, init GUI elements
		// Radar POI Warner
		this.poiMain = this.findViewById(R.id.POIWarner_Main);
		this.speedSignMain = this.findViewById(R.id.SpeedLimit_Main);
		this.poiInner = (LinearLayout) this.findViewById(R.id.POIWarner_Inner);
		this.speedTracker = (TextView) this.findViewById(R.id.POIWarner_Speed);
		this.distToRadarText = (TextView) this.findViewById(R.id.distToRadarText);
		this.distToRadar = (ProgressBar) this.findViewById(R.id.distToRadar);
		this.distToRadar.setVisibility(View.GONE);
		this.distToRadarText.setVisibility(View.GONE);
		this.led = this.findViewById(R.id.POIWarner_LED);
		// The tag mirrors the current LED drawable; the blinker reads it back to toggle, so it
		// must be set before the first run.
		this.led.setTag(R.drawable.poiwarner_led_off);
		// Widget - Speed Limit Popup
		this.speedSignSpeed = (TextView) this.findViewById(R.id.SpeedLimit_Text);
		this.speedSignImage = (ImageView) this.findViewById(R.id.SpeedLimit_Sign);

		// Init Blinker logic
		this.blinkRunnable = new BlinkerRunnable();
		// The handler binds to the thread that creates the view, so blink callbacks run on the UI
		// thread.
		this.blinkHandler = new Handler();

		// Hide this Speed and Radar POI Container at the beginning
		this.hidePoiWarner();
		this.hideSign();
		this.setBlinkerMode(BlinkerMode.GONE);
	}

	public SpeedAndRadarView(final Context context) {
		this(context, null);
	}

	public SpeedAndRadarView(final Context context, final AttributeSet attrs, final int defStyle) {
		this(context, attrs);
	}

	/**
	 * Change the blinker mode of the LED to any existing mode
	 * 
	 * @param mode
	 */
	public void setBlinkerMode(final BlinkerMode mode) {
		if (mode == BlinkerMode.GONE) {
			Log.d("", "onRadarPOI :: Cleaning Handler");
			// Removing pending callbacks stops the blink loop; the mode is set to GONE as well so
			// a run already dequeued only switches the LED off.
			this.blinkHandler.removeCallbacks(this.blinkRunnable);
			this.blinkRunnable.setMode(mode);
			this.led.setVisibility(View.GONE);
			// Hide also if speedtracker is not visible
			if (!((this.speedTracker.getVisibility() == View.VISIBLE) && !this.speedTracker.getText().equals(""))) {
				this.poiMain.setVisibility(View.GONE);
			}
		} else {
			// The loop is started on the change from GONE, OFF or CONST, whose runs do not
			// reschedule; between blinking modes the running loop picks up the new mode on its
			// next tick, so no second loop is posted.
			final BlinkerMode oldMode = this.blinkRunnable.getMode();
			this.blinkRunnable.setMode(mode);
			if (oldMode == BlinkerMode.GONE) {
				this.poiMain.setVisibility(View.VISIBLE);
				this.led.setVisibility(View.VISIBLE);
			}
			if ((oldMode == BlinkerMode.GONE) || (oldMode == BlinkerMode.OFF) || (oldMode == BlinkerMode.CONST)) {
				// Clearing before posting ensures only one blink loop is ever queued.
				this.blinkHandler.removeCallbacks(this.blinkRunnable);
				this.blinkHandler.post(this.blinkRunnable);
			}
		}
	}

	/**
	 * Widget to display the current speed and if the driver is over the highest
	 * allowed speed
	 * 
	 * @param speed
	 * @param setEmptySpeed
	 *            display no speed value
	 * @param overSpeed
	 *            display "over the allowed speed" color
	 */
	public void showSpeedTracker(int speed, final boolean setEmptySpeed, final boolean overSpeed) {
		// With setEmptySpeed the speed argument is ignored and "--" is shown.
		this.speedTracker.setText(setEmptySpeed ? "--" : ("" + String.valueOf(speed)));

		if (!overSpeed) {
			this.speedTracker.setTextColor(normalTextColor);
		} else {
			this.speedTracker.setTextColor(overspeedTextColor);
		}

		this.poiMain.setVisibility(View.VISIBLE);
		this.speedTracker.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the speedTracker and the POI WARNER if it is not running (LED is
	 * GONE)
	 */
	public void hideSpeedTracker() {
		this.speedTracker.setVisibility(View.GONE);
		// The container stays open while the LED is visible, because the radar warner still uses
		// it.
		if ((this.led.getVisibility() != View.VISIBLE)) {
			this.poiMain.setVisibility(View.GONE);
		}
	}

	/**
	 * Hide the progress bar part of the radar poi warner.
	 */
	public void hideDistToRadar() {
		this.distToRadarText.setVisibility(View.GONE);
		this.distToRadar.setVisibility(View.GONE);
	}

	/**
	 * Set the value for distance to radar and the max distance range.
	 * 
	 * @param dist
	 *            in [m]
	 * @param maxDist
	 *            in [m]
	 */
	public void showDistToRadar(final int dist, final int maxDist) {
		this.distToRadarText.setVisibility(View.VISIBLE);
		this.distToRadar.setVisibility(View.VISIBLE);
		final double dDist = dist;
		// Show the rounded distance and the remaining part of the range as progress
		this.distToRadarText.setText(DateTimeFormatter.formatDistance(DateTimeFormatter.roundToNextX(dDist,
				10), false));
		// Progress is the share of the range already covered, e.g. dist 250 and maxDist 1000 give
		// 100 - 25 = 75; maxDist must not be 0.
		this.distToRadar.setProgress((int) (100 - ((100 * dDist) / maxDist)));
	}

	/**
	 * Hide the complete Radar POI Warner box
	 */
	public void hidePoiWarner() {
		this.poiMain.setVisibility(View.GONE);
		this.hideDistToRadar();
	}

	/**
	 * Shows the Speed Sign widget.
	 * 
	 * @param speed
	 * @param isStandardTempolimit
	 *            true to show the bracket variant of the sign
	 */
	public void showSign(final int speed, final boolean isStandardTempolimit) {
		this.speedSignMain.setVisibility(View.VISIBLE);
		// Set the speed sign depending on the country and standard or not
		final int code = Kernel.getInstance().getGuidanceInfoService()
				.getNavigationInformation().getCountryCode();

		if (isStandardTempolimit) {
			this.speedSignImage.setImageResource(this.getTempoLimitBracketResource(code));
		} else {
			this.speedSignImage.setImageResource(this.getTempoLimitResource(code));
		}

		// Apply speed value of speed limit
		this.speedSignSpeed.setText(Integer.toString(speed));
	}

	/**
	 * Hide the Speed Limit Icon.
	 */
	public void hideSign() {

		this.speedSignMain.setVisibility(View.GONE);
	}

	/**
	 * Returns the speed limit bracket resource of a country.
	 * 
	 * @param countryCode
	 *            country
	 * @return drawable resource id
	 */
	public int getTempoLimitBracketResource(final int countryCode) {
		final CountryModel model = Kernel.getInstance().getCountryModel();
		// Canada, US and Mexico get their own sign images; every other country uses the default
		// one.
		if (model.ccIsInCA(countryCode)) {
			return R.drawable.ico_tempolimit_bracket_ca;
		} else if (model.ccIsInUS(countryCode)) {
			return R.drawable.ico_tempolimit_bracket_us;
		} else if (model.ccIsInMX(countryCode)) {
			return R.drawable.ico_tempolimit_bracket_mx;
		} else {
			return R.drawable.ico_tempolimit_bracket;
		}
	}

	/**
	 * Returns the speed limit resource of a country.
	 * 
	 * @param countryCode
	 *            country
	 * @return drawable resource id
	 */
	public int getTempoLimitResource(final int countryCode) {
		final CountryModel model = Kernel.getInstance().getCountryModel();
		if (model.ccIsInCA(countryCode)) {
			return R.drawable.ico_tempolimit_ca;
		} else if (model.ccIsInUS(countryCode)) {
			return R.drawable.ico_tempolimit_us;
		} else if (model.ccIsInMX(countryCode)) {
			return R.drawable.ico_tempolimit_mx;
		} else {
			return R.drawable.ico_tempolimit;
		}
	}

	/**
	 * Blinking speed of the LED (PoiWarner)
	 */
	private class BlinkerRunnable implements Runnable {

		private BlinkerMode	mode;

		public void setMode(final BlinkerMode loMode) {
			this.mode = loMode;
		}

		@Override
		public void run() {

			// Logic wether to shine or not, depending on the mode
			if ((this.mode == BlinkerMode.GONE) || (this.mode == BlinkerMode.OFF)) {
				Log.d("", "onRadarPOI :: SPEED :: Keep the lights off");
				SpeedAndRadarView.this.led.setBackgroundResource(R.drawable.poiwarner_led_off);
				SpeedAndRadarView.this.led.setTag(R.drawable.poiwarner_led_off);
			} else if (this.mode == BlinkerMode.CONST) {
				Log.d("", "onRadarPOI :: SPEED :: Keep the lights on");
				// CONST removes any queued run so the LED stays lit and is not toggled again.
				SpeedAndRadarView.this.blinkHandler.removeCallbacks(this);
				SpeedAndRadarView.this.led.setBackgroundResource(R.drawable.poiwarner_led_on);
				SpeedAndRadarView.this.led.setTag(R.drawable.poiwarner_led_on);
			} else {
				int delay;
				// Delays are the time between toggles, so one full on-off cycle takes twice as
				// long, e.g. 600 ms in FASTER.
				if (this.mode == BlinkerMode.FASTER) {
					delay = 300;
				} else if (this.mode == BlinkerMode.FAST) {
					Log.d("", "onRadarPOI :: SPEED :: Blink fast");
					delay = 800;
				} else {
					Log.d("", "onRadarPOI :: SPEED :: Blink slow");
					delay = 1800;
				}
				// The tag is read back to decide the toggle direction; it must always hold an
				// Integer drawable id.
				if ((Integer) SpeedAndRadarView.this.led.getTag() == R.drawable.poiwarner_led_on) {
					SpeedAndRadarView.this.led.setBackgroundResource(R.drawable.poiwarner_led_off);
					SpeedAndRadarView.this.led.setTag(R.drawable.poiwarner_led_off);
				} else {
					SpeedAndRadarView.this.led.setBackgroundResource(R.drawable.poiwarner_led_on);
					SpeedAndRadarView.this.led.setTag(R.drawable.poiwarner_led_on);
				}
				// Each blinking run reschedules itself, which keeps the loop alive until the mode
				// changes.
				SpeedAndRadarView.this.blinkHandler.postDelayed(this, delay);
			}
		}

		public BlinkerMode getMode() {
			return this.mode;
		}
	}
}
