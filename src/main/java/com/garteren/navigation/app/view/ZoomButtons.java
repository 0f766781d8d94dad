package com.garteren.navigation.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.MapView;

/**
 * 
 * Container for the zoom buttons.
 */

public class ZoomButtons extends RelativeLayout {
	/**
	 * Alpha bounds for the fade animations: 0 is invisible, 1 is opaque.
	 */
	private static float		ALPHA_CLEAR			= 0;
	private static float		ALPHA_FULL			= 1;
	// milliseconds
	private static int			FADE_DELAY			= 3000;
	// milliseconds
	private static int			FADE_DURATION		= 500;

	private ImageButton			buttonZoomIn;

	private ImageButton			buttonZoomOut;

	private Animation			animationFadeIn;

	private Animation			animationFadeOut;

	// current alpha value of the complete container
	private float				alpha				= 0;
	/**
	 * Guards against restarting the fade-in while one is already running; repeated touches then do
	 * not restart the animation.
	 */
	private boolean				fadingIn			= false;
	// MapView to zoom
	private MapView				mapView;

	/** Simple constructor to use when creating a view from code. */
	public ZoomButtons(final Context context) {
		super(context);
	}

	/**
	 * Constructor that is called when inflating a view from XML.
	 * 
	 * @param context
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * 
	 * @see View#View(Context, AttributeSet)
	 */
	public ZoomButtons(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called after the resource XML has been read to configure the instantiated
	 * objects.
	 * 
	 * @see android.view.LayoutInflater#inflate(int, android.view.ViewGroup)
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the button lookups cannot run in the
		// constructor.
		initialize();
	}

	/**
	 * Initialize members.
	 */
	private void initialize() {
		this.buttonZoomIn = (ImageButton) findViewById(R.id.button_zoom_in);
		this.buttonZoomOut = (ImageButton) findViewById(R.id.button_zoom_out);
		// Fully hide the container
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Called by ViewGroup for a View that will receive the touch events.
	 * <p>
	 * Show this container without any delay and fade it out then.
	 */
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		showWithFadeIn();
		// Touches are only observed here; the result of the superclass is returned so the buttons
		// still get their clicks.
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Set the MapView to which this zoom control and zoom buttons should be
	 * related.
	 *
	 * @param mapView
	 */
	public void setMapView(final MapView mapView) {
		// The map view can be set only once, and only after the buttons are inflated; later calls
		// are ignored.
		if (this.mapView == null) {
			if ((this.buttonZoomIn != null) && (this.buttonZoomOut != null)) {
				this.mapView = mapView;

				addButtonListeners();
			}
		}
	}

	public void showWithFadeIn() {
		// Fade in and then out
		fadeIn();
	}

	/**
	 * Fade this ZoomButtons widget in and hide it once the fade in is finished
	 * and a delay was appended.
	 */
	private void fadeIn() {
		// Fully fade it in
		setVisibility(View.VISIBLE);
		if (!this.fadingIn) {
			// The fade-in starts from the last recorded alpha, so an interrupted fade-out
			// continues smoothly.
			this.animationFadeIn = new AlphaAnimation(this.alpha, ALPHA_FULL);
			this.animationFadeIn.setDuration(FADE_DURATION);
			this.animationFadeIn.setStartOffset(0);
			this.animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation arg0) {
					// nothing to do
				}

				@Override
				public void onAnimationRepeat(final Animation arg0) {
					// nothing to do
				}

				@Override
				public void onAnimationEnd(final Animation arg0) {
					// The flag is cleared before the fade-out so a new touch during the visible
					// delay can start a fresh fade-in.
					ZoomButtons.this.fadingIn = false;
					fadeOut();
				}
			});
			this.fadingIn = true;
			startAnimation(this.animationFadeIn);
		}
	}

	/**
	 * Fade this widget out after a delay and hide it once the animation has
	 * finished.
	 */
	private void fadeOut() {
		// Skipped when the container is not visible, so a hidden view is never animated.
		if (getVisibility() == View.VISIBLE) {
			// The fade-out waits FADE_DELAY (3000 ms) and then takes FADE_DURATION (500 ms),
			// hiding the buttons about 3.5 s after the fade-in ends.
			this.animationFadeOut = new AlphaAnimation(this.alpha, ALPHA_CLEAR);
			this.animationFadeOut.setDuration(FADE_DURATION);
			this.animationFadeOut.setStartOffset(FADE_DELAY);
			this.animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation arg0) {
					// nothing to do
				}

				@Override
				public void onAnimationRepeat(final Animation arg0) {
					// nothing to do
				}

				@Override
				public void onAnimationEnd(final Animation arg0) {
					ZoomButtons.this.setVisibility(View.INVISIBLE);
				}
			});

			startAnimation(this.animationFadeOut);
		}
	}

	@Override
	protected boolean onSetAlpha(final int alpha) {
		// Records the current alpha so the next animation starts from it.
		this.alpha = alpha / 255f;
		return super.onSetAlpha(alpha);
	}

	public void addButtonListeners() {
		// Add listeners to each button
		if ((this.mapView != null) && (this.buttonZoomIn != null) && (this.buttonZoomOut != null)) {
			this.buttonZoomIn.setOnClickListener(new ZoomInListener(this.mapView));
			this.buttonZoomOut.setOnClickListener(new ZoomOutListener(this.mapView));
		}
	}

	public void removeButtonListeners() {
		if ((this.buttonZoomIn != null) && (this.buttonZoomOut != null)) {
			this.buttonZoomIn.setOnClickListener(null);
			this.buttonZoomOut.setOnClickListener(null);
		}
	}

}
