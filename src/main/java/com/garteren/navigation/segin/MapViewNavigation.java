/*
 * Adds the navigation behaviour to MapView: native auto-move, auto-rotate, auto-zoom and fix-point
 * switches, the car-position icon bitmaps, and a timer that restores the map after user
 * interaction. When the user touches the map, setMapInteractionTimer takes a snapshot of the
 * current MapState and schedules a task. After mapResetTime milliseconds that task runs on the UI
 * thread and re-applies the snapshot. The context must be an Activity, and a user-interaction
 * listener must be set before the timer is used, because both are used without checks.
 */
package com.garteren.navigation.segin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.garteren.navigation.app.NavigationMapViewOnDragGestureListener;
import com.garteren.navigation.app.NavigationMapViewOnRotateGestureListener;
import com.garteren.navigation.app.NavigationMapViewOnScaleGestureListener;
import com.garteren.navigation.app.NavigationMapViewOnZoomGestureListener;
import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.sdk.GLRenderer;
import com.garteren.navigation.sdk.MapViewRenderer;
import com.garteren.navigation.sdk.compatibility.ScaleGestureDetector;
import com.garteren.navigation.sdk.view.DragGestureDetector;
import com.garteren.navigation.sdk.view.MultiFingerTapGestureDetector;
import com.garteren.navigation.sdk.view.RotateGestureDetector;
import com.garteren.navigator.app.R;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MapViewNavigation extends MapView implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Used when the "map_reset_time" preference is unset.
	 */
	private static final long DEFAULT_MAP_RESET_TIME = 10 * 1000; // 10sec.
	
	private Set<NavigationControl> onTouchListener = new HashSet<NavigationControl>();
	private CCP ccp;
	private Timer mapInteractionTimer = null;
	private MapInteractionTimerTask mapTask = null;
	private long mapResetTime;
	private OnUserInteractionListener userInteractionListener;
	private Activity activity;
	
	public MapViewNavigation(Context context) {
		super(context);
		activity = (Activity)context;
	}

	public MapViewNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity)context;
	}
	
	private MapState getCurrentState() {
		MapState returnState = new MapState();
		returnState.is3dMode = get3dMode();
		returnState.isNorthernAdjusted = getNorthenAdjusted();
		returnState.horizontalOffset = getHorizontalOffset();
		returnState.orientation = getOrientation();
		returnState.scale = getScale();
		returnState.fixPoint = getFixPoint();
		returnState.autoZoomMap = getAutoZoomMap();
		returnState.autoMoveMap = getAutoMoveMap();
		returnState.autoRotateMap = getAutoRotateMap();
		returnState.autoFixPoint = getAutoFixPoint();
		return returnState;
	}
	
	/**
	 * Does not apply the saved scale; MapInteractionTimerTask restores it only when an overview
	 * mode was active.
	 */
	private void setMapState(MapState ms) {
		set3dMode(ms.is3dMode);
		setHorizontalOffset(ms.horizontalOffset);
		setOrientation(ms.orientation);
		setAutoZoomMap(ms.autoZoomMap);
		setAutoMoveMap(ms.autoMoveMap);
		setAutoRotateMap(ms.autoRotateMap);
		setAutoFixPoint(ms.autoFixPoint);
		setFixPoint(ms.fixPoint);
		setNorthenAdjusted(ms.isNorthernAdjusted);
	}
	
	/**
	 * Uses GLRenderer when useNewRenderer() is true, otherwise OpalRenderer; only the Opal
	 * renderer gets the 2D/3D icon switching in MapView.
	 */
	@Override
	protected MapViewRenderer createRenderer() {
		return useNewRenderer() ? new GLRenderer(jniCPtr, context) : new OpalRenderer(this, context);
	}
	
	public void registerOnTouchListener(NavigationControl listener) {
		this.onTouchListener.add(listener);
	}
	
	public void unregisterOnTouchListener(NavigationControl listener) {
		this.onTouchListener.remove(listener);
	}

	public void setUserInteractionListener(OnUserInteractionListener userStatusListener) {
		this.userInteractionListener = userStatusListener;
	}
	
	/**
	 * getCCP throws if the native map has no CCP, so the native view must exist before this code
	 * runs. mapResetTime is read from the preferences only here, so later changes to it have no
	 * effect on this view.
	 */
	@Override
	protected void initialize(Context context, boolean isMasterRenderer) {
		super.initialize(context, false);
		
		if (isInEditMode()) {
			return;
		}
		
		if(isMasterRenderer)
		{
			jniCPtr = MapViewNavigationJNI.createMapView();	
		}
		
		ccp = getCCP();
		ccp.setBitmap2d(BitmapFactory.decodeResource(context.getResources(), R.drawable.ccp2d));
		ccp.setCircle(BitmapFactory.decodeResource(context.getResources(), R.drawable.circle));
		ccp.setBitmap3d(BitmapFactory.decodeResource(context.getResources(), R.drawable.ccp3d));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		
		setAutoZoomMap(prefs.getBoolean("map_autozoom", false));
		mapResetTime = prefs.getLong("map_reset_time", DEFAULT_MAP_RESET_TIME);
		
		setAutoMoveMap(true);
		setAutoRotateMap(true);
	
		
	}

	/**
	 * Does not call the superclass version, so MapView's pin-set tap listener is never created and
	 * the tap detector drives the zoom listener. Half resolution is set up first because the scale
	 * and drag listeners take its factor.
	 */
	protected void initializeGestures() {
		this.initializeHalfResolution();
		scaleGestureListener = new NavigationMapViewOnScaleGestureListener(this, halfResolutionFactor);
		scaleDetector =new ScaleGestureDetector(context, scaleGestureListener);
		rotateDetector = new RotateGestureDetector(new NavigationMapViewOnRotateGestureListener(this), this);
		dragDetector = new DragGestureDetector(new NavigationMapViewOnDragGestureListener(this, halfResolutionFactor));
		tapDetector = new MultiFingerTapGestureDetector(new NavigationMapViewOnZoomGestureListener(this));
	}	
	
	public void finish() {
		super.finish();
	}
	
	/**
	 * Wraps the native pointer in a CCP object, passing false as the ownership flag; a 0 pointer
	 * raises NullPointerException.
	 */
	public CCP getCCP() {
		long cCPCPtr = MapViewNavigationJNI.getCCP(jniCPtr);
		if(cCPCPtr == 0) {
			throw new NullPointerException("CCP native pointer is 0!");
		}
		return new CCP(cCPCPtr, false);
	}
	
	public boolean getAutoMoveMap() {
		return MapViewNavigationJNI.getAutoMoveMap(jniCPtr);
	}
	
	public void setAutoMoveMap(boolean enabled) {
		MapViewNavigationJNI.setAutoMoveMap(jniCPtr, enabled);
	}
	
	public void setAutoRotateMap(boolean enabled) {
		MapViewNavigationJNI.setAutoRotateMap(jniCPtr, enabled);
	}
	
	public boolean getAutoRotateMap() {
		return MapViewNavigationJNI.getAutoRotateMap(jniCPtr);
	}

	public void setAutoZoomMap(boolean enabled) {
		MapViewNavigationJNI.setAutoZoomMap(jniCPtr, enabled);
	}
	
	public boolean getAutoZoomMap() {
		return MapViewNavigationJNI.getAutoZoomMap(jniCPtr);
	}
	
	public void setAutoFixPoint(boolean enabled) {
		MapViewNavigationJNI.setAutoFixPoint(jniCPtr, enabled);
	}
	
	public boolean getAutoFixPoint() {
		return MapViewNavigationJNI.getAutoFixPoint(jniCPtr);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only auto-zoom follows live preference changes.
		if (key.equals("map_autozoom")) {
			setAutoZoomMap(prefs.getBoolean("map_autozoom", false));
		}
	}

	/**
	 * Restores the snapshot it holds when it runs, and clears mapTask to end the interaction.
	 */
	private class MapInteractionTimerTask extends TimerTask {
		
		private MapState returnState;
		
		public MapInteractionTimerTask(MapState returnState) {
			this.returnState = returnState;
		}
		
		/**
		 * A cancelled TimerTask cannot be scheduled again, so a new task is built that keeps the
		 * first snapshot. With a 10 s reset time, touches at 0 s and 4 s restore the state from 0
		 * s at 14 s.
		 */
		public MapInteractionTimerTask(MapInteractionTimerTask mapTask) {
			returnState = mapTask.returnState;
		}

		public void runOnCurrentThread() {
			userInteractionListener.userInteractionStop();
			setMapState(returnState);
			// Read before the modes are cleared, because clearing them restores their own saved
			// scales; the snapshot scale then replaces that value.
			boolean resetScale = (isZoomToDestinationMode() || isRouteOverviewMode);
			setIsZoomToDestinationMode(false);
			setIsRouteOverviewMode(false);
			if (resetScale)
				setScale(returnState.scale);
			update();
			mapTask = null;
		}
		
		@Override
		public void run() {
			// Timer tasks run on the Timer's background thread, so the view is restored on the UI
			// thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					runOnCurrentThread();
				}
			});
		}
	}

	/**
	 * Start user interaction with the MapView and give up the self control
	 * of the MapView like autoMove, autoZoom etc. for the configured map
	 * reset time. After this timer runs out the self control of the MapView
	 * will be reactivated with the previous MapState. <br>
	 * If a new timer is set before the previous is finished the first one
	 * is canceled and a new one will be started for the set time.
	 */
	public void setMapInteractionTimer() {
		// Notifies the listener on every call, even when a task is already pending.
		userInteractionListener.userInteractionStart();
		if(mapInteractionTimer == null) {
			mapInteractionTimer = new Timer();
		}
		
		if(mapTask != null) {
			MapInteractionTimerTask oldTask = mapTask;
			oldTask.cancel();
			mapTask = new MapInteractionTimerTask(oldTask);
		}
		else {
			mapTask = new MapInteractionTimerTask(getCurrentState());
		}
		
		mapInteractionTimer.schedule(mapTask, mapResetTime);
	}
	
	/**
	 * mapTask stays set, so isUserInteractionRunning stays true and the next
	 * setMapInteractionTimer reuses the original snapshot.
	 */
	public void pauseMapInteractionTimer() {
		if (mapTask != null) {
			mapTask.cancel();
		}
	}
	
	/**
	 * Stops the Timer's thread and, if a restore is pending, runs it at once on the calling
	 * thread.
	 */
	public void finishMapInteractionTimer() {
		if(mapInteractionTimer != null) {
			mapInteractionTimer.cancel();
		}
		mapInteractionTimer = null;
		if(mapTask != null) {
			mapTask.runOnCurrentThread();
		}
		mapTask = null;
	}
	
	public boolean isUserInteractionRunning() {
		return mapTask != null;
	}
	
	/**
	 * Turns off all four automatic behaviours without starting the restore timer.
	 */
	public void setMapPaused() {
		setAutoZoomMap(false);
		setAutoRotateMap(false);
		setAutoMoveMap(false);
		setAutoFixPoint(false);
	}
}
