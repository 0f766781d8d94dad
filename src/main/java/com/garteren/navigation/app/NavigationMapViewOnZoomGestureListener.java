/*
 * Turns taps on the navigation map into zoom and menu actions. A single-finger double tap zooms
 * in, and a two-finger tap zooms out. A single-finger tap either highlights the nearest target
 * station, when it lies within a screen-density-based pixel radius, or shows the zoom buttons and
 * toggles the overlay button bar. The overlay bar hides itself again 10 s after the last such tap.
 * The view lookups cast the map view's context to Activity, so the map view must live in an
 * activity with these layout ids.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garteren.navigation.app.view.ZoomButtons;
import com.garteren.navigation.app.view.ZoomInListener;
import com.garteren.navigation.app.view.ZoomOutListener;
import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.sdk.CoordinateSystem;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.view.MultiFingerTapGestureDetector;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.MapViewNavigation;
import com.garteren.navigation.segin.Station;

public class  NavigationMapViewOnZoomGestureListener extends
		MultiFingerTapGestureDetector.SimpleOnMultiFingerTapGestureListener {

////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        MEMBERS                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////

	private MapViewNavigation mapView;
	private ZoomInListener zoomInListener;
	private ZoomOutListener zoomOutListener;
	private ButtonBarFadeOutHandler handler = new ButtonBarFadeOutHandler();

	private LinearLayout overlayButtonBar;
	private LinearLayout standardButtonBar;
	/**
	 * Pixel radius around a station's screen position within which a tap selects it; the
	 * constructor replaces this default based on screen density.
	 */
	private int minDistForClickedStation = 90; // Minimum distance for detect click to TargetStation.

	/**
	 * Looked up once and cached; findViewById can return null if the layout lacks the id.
	 */
	public LinearLayout getOverlayButtonBar (){

		if (null == overlayButtonBar) {
			overlayButtonBar = ((LinearLayout)((Activity)mapView.getContext()).findViewById(R.id.main_tap_menu));
		}

		return overlayButtonBar;
	}

	public LinearLayout getStandardButtonBar (){

		if (null == standardButtonBar) {
			standardButtonBar = ((LinearLayout)((Activity)mapView.getContext()).findViewById(R.id.main_button_bar));
		}

		return standardButtonBar;
	}

	/**
	 * Created with the no-argument Handler constructor, so the listener must be built on a thread
	 * with a looper, normally the UI thread.
	 */
	class ButtonBarFadeOutHandler extends Handler {

		/**
		 * Only identifies the message; the 10 s delay is set separately in
		 * sheduleButtonBarFadeout.
		 */
		public static final int MSG_BUTTON_BAR_FADEOUT = 3000;		// Message identifier

		public void handleMessage (Message message ) {
			switch(message.what) {
				case MSG_BUTTON_BAR_FADEOUT:
					// Fading out hides the overlay bar and shows the standard bar again, whatever
					// state toggling left them in.
					getOverlayButtonBar().setVisibility(View.GONE);

					LinearLayout l = getStandardButtonBar();
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
			super.handleMessage(message);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
//                                    CONSTRUCTOR                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public NavigationMapViewOnZoomGestureListener(MapViewNavigation view) {
		mapView = view;
		zoomInListener = new ZoomInListener(mapView);
		zoomOutListener = new ZoomOutListener(mapView);

		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mapView.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(outMetrics);

		// Density buckets: up to 160 dpi gives 60 px, 161–240 dpi gives 90 px, above 240 dpi gives
		// 120 px; e.g. a 320 dpi screen needs a tap within 120 px.
		if(outMetrics.densityDpi <= 160) {
			minDistForClickedStation = 60;
		} else if (outMetrics.densityDpi > 160 && outMetrics.densityDpi <= 240) {
			minDistForClickedStation = 90;
		} else {
			minDistForClickedStation = 120;
		}
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                   Public methods                                               //
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onMultiFingerDoubleTap(MultiFingerTapGestureDetector detector) {
		if(detector.getPointerCount() == 1) {

			Log.d("", "BEG " + this.getClass().getSimpleName() + "::onDoubleTap");
			zoomInListener.onClick(mapView);
			Log.d("", "END " + this.getClass().getSimpleName() + "::onDoubleTap");
		}
		return true;
	}

	@Override
	public boolean onMultiFingerTap(MultiFingerTapGestureDetector detector) {

		if(detector.getPointerCount() == 1) {
			Log.d("", "BEG " + this.getClass().getSimpleName() + "::onSingleTapConfirmed");

			// A tap that hits a station highlights it and skips the zoom buttons and the button
			// bar.
			if (!checkIfStationWasClicked(detector.getDownPositionX(), detector.getDownPositionY())) {
				ZoomButtons zoomButtons = (ZoomButtons) ((Activity) mapView.getContext()).findViewById(R.id.buttons_zoom);
				zoomButtons.showWithFadeIn();

				toggleButtonBar();
				sheduleButtonBarFadeout();
			}
			Log.d("", "END " + this.getClass().getSimpleName() + "::onSingleTapConfirmed");
		} else if(detector.getPointerCount() == 2) {
			Log.d("", "BEG " + this.getClass().getSimpleName() + "::onTwoFingerTap");
			zoomOutListener.onClick(mapView);
			Log.d("", "END " + this.getClass().getSimpleName() + "::onTwoFingerTap");
		}

		return true;
	}

	/**
	 * Finds the target station whose pixel position is nearest to the tap. Example: a tap at (100,
	 * 100) and a station at (130, 140) are 50 px apart, which is under 90, so that station counts
	 * as clicked. With no stations, minDist stays at Double.MAX_VALUE and the result is false.
	 */
	private boolean checkIfStationWasClicked(float clickX, float clickY) {

		int countOfStations = Kernel.getInstance().getNavigationService().getNumberOfTargetStations();
		int highlightIndex = -1;
		double minDist = Double.MAX_VALUE;
		String highlightAddressString = null;

		for (int i = 0; i < countOfStations; i++) {
			Station targetStation = Kernel.getInstance().getNavigationService().getTargetStationAt(i);
			Position pos = targetStation.getPosition();
			Position pos2 = mapView.transformCoordinates(CoordinateSystem.MERCATOR, pos, CoordinateSystem.PIXEL);
			// If any station cannot be mapped to pixels, the whole check gives up and the tap is
			// treated as a plain tap.
			if (null == pos2) {
				return false;
			}
			double x = pos2.getX();
			double y = pos2.getY();
			double dist = Math.hypot(x - clickX, y - clickY);
			// The strict comparison keeps the first of equally near stations.
			if (dist < minDist) {
				minDist = dist;
				highlightIndex = i;
				AddressItem addressItem = new AddressItem(targetStation);
				highlightAddressString = addressItem.getFormattedAddress();
				targetStation.getImage();
			}
		}
		if (minDist < minDistForClickedStation) {

			// The address hint is shown for 10 s only outside tracking mode; the station highlight
			// below happens in both cases.
			if (!Kernel.getInstance().getNavigationService().isTrackingMode()) {

				Kernel.getInstance()
						.getUserHintHelper()
						.showUserHintBigSign(
								highlightAddressString,
								10000,
								"buttonbar_station",
								mapView.getContext().getResources().getColor(R.color.actionbar_background),
								Color.WHITE
								);
			}

			Kernel.getInstance().getNavigationService().hilightTargetStationAt(highlightIndex, 10000);
			mapView.setMapInteractionTimer();
			mapView.setMapPaused();

			return true;
		}

		return false;
	}

	/**
	 * Toggle Navigation menu bar
	 */
	private int toggleButtonBar () {

		// Toggle Menu
		int visibility = getOverlayButtonBar().getVisibility();
		// Returns the visibility from before the toggle, which the portrait branch below applies
		// to the standard bar.
		if (visibility == View.VISIBLE) {

			getOverlayButtonBar().setVisibility(View.GONE);

		} else {

			getOverlayButtonBar().setVisibility(View.VISIBLE);
		}

		// In portrait, the standard bar gets the overlay's old visibility, so the two bars swap: a
		// visible overlay becomes gone and the standard bar visible, and the other way round. In
		// landscape only the overlay changes.
		if (Application.getScreenOrientation((Activity)mapView.getContext()) == Configuration.ORIENTATION_PORTRAIT) {

			LinearLayout l = getStandardButtonBar();
			if (l != null) {
				l.setVisibility(visibility);
			}
		}

		return visibility;
	}

	private void sheduleButtonBarFadeout()
	{
		// Removing the pending message first restarts the 10 s countdown on each tap instead of
		// stacking fade-outs.
		if (handler.hasMessages(ButtonBarFadeOutHandler.MSG_BUTTON_BAR_FADEOUT)) {
			handler.removeMessages(ButtonBarFadeOutHandler.MSG_BUTTON_BAR_FADEOUT);
		}
		handler.sendEmptyMessageDelayed(ButtonBarFadeOutHandler.MSG_BUTTON_BAR_FADEOUT, 10 * 1000);
	}
}
