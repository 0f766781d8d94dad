/*
 * Extends the SDK map view with a bitmap pool, a car-position icon that follows the 3D-mode
 * preference, touch-gesture dispatch, half-resolution coordinate scaling and the
 * zoom-to-destination and route-overview mode flags. Frames are drawn into bitmaps from one static
 * two-slot pool, so every instance shares and reuses the same buffers. The 3D-mode preference is
 * read at construction and then tracked by a change listener, as is set3dMode, to pick the 2D or
 * 3D icon when the renderer is an OpalRenderer. Zoom-to-destination and route overview exclude
 * each other, and each restores the scale it saved on entry.
 */
package com.garteren.navigation.segin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.garteren.navigation.app.NavigationMapViewOnPinSetGestureListener;
import com.garteren.navigation.sdk.Color;
import com.garteren.navigation.sdk.CoordinateSystem;
import com.garteren.navigation.sdk.NavigationRuntimeException;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.Trace;
import com.garteren.navigation.sdk.view.MultiFingerTapGestureDetector;
import com.garteren.navigator.app.R;

import java.util.HashMap;
import java.util.Map;

public class MapView extends com.garteren.navigation.sdk.MapView {
	private static boolean DO_BITMAP_POOLING = true;
	/**
	 * Keeps two RGB_565 bitmaps of the last requested size and returns them in turn, so one can be
	 * drawn into while the other is still in use.
	 */
	private static class BitmapHelper {
		private final static int numberOfBitmaps = 2;
		private Bitmap[] bitmap = new Bitmap[numberOfBitmaps];
		private int bitmapWidth = -1;
		private int bitmapHeight = -1;
		private int alternateCounter=0;
		private boolean isAllocated = false;
		public Bitmap getBitmap(int width, int height)
		{
			if(DO_BITMAP_POOLING == false)
				return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			
			// Reallocates both slots when the size changes or the last allocation failed. A slot
			// whose creation throws stays null and isAllocated stays false, so the next call tries
			// again; until then the caller may get null.
			if (width != bitmapWidth || height != bitmapHeight || !isAllocated)
			{
				boolean allocate = true;
				for(int i=0;i<numberOfBitmaps;i++)
				{
					if (bitmap[i] != null) {
						bitmap[i].recycle();
						bitmap[i] = null;
					}
					try{
						bitmap[i] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					}
					catch(IllegalArgumentException e){
						bitmap[i] = null;
						allocate = false;
					}
				}
				isAllocated = allocate;
				alternateCounter = 0;
				bitmapWidth = width;
				bitmapHeight = height;
			}
			
			// After a reallocation the counter goes from 0 to 1, so a 100x50 request returns slot
			// 1, the next returns slot 0, then slot 1, and so on.
			alternateCounter=alternateCounter+1;
			if (alternateCounter >= numberOfBitmaps) {
				alternateCounter = 0;
			}
			return bitmap[alternateCounter];
		}
		public void cleanup()
		{
			for(int i=0;i<numberOfBitmaps;i++)
			{
				if (bitmap[i] != null) {
					bitmap[i].recycle();
					bitmap[i] = null;
				}
			}
			isAllocated = false;
		}
	}

	/**
	 * Static, so every MapView instance draws into the same pooled pair.
	 */
	private static BitmapHelper bitmapHelper = new BitmapHelper();
	
	@Override
	protected Bitmap getBitmap(int width, int height)
	{
		return bitmapHelper.getBitmap(width, height);
	}

	
	public MapView(Context context) {
		super(context);
		
		// Sets the 2D icon first; initCCPFromPreferences below replaces it with the 3D icon if the
		// preference asks for it.
		if(renderer instanceof OpalRenderer) {			
			((OpalRenderer)renderer).setCcpId(R.drawable.ccp2d);
		}

		initCCPFromPreferences(context);
	}
	
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Index 0 of the MapView styleable gives enableGestures, with true when the attribute is
		// absent; the TypedArray must be recycled after reading.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				com.garteren.navigation.app.R.styleable.MapView);

		enableGestures = ta.getBoolean(0, true);

		ta.recycle();

		initCCPFromPreferences(context);
	}
	
	/**
	 * Picks the 2D or 3D icon from the "map_3dmode" preference (default 2D) and then registers
	 * mode3dListener so later changes to it are followed.
	 */
	private void initCCPFromPreferences(Context context) {
		if(renderer instanceof OpalRenderer) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean mode3d 	= prefs.getBoolean("map_3dmode", false);
			if (mode3d) {
				((OpalRenderer)renderer).setCcpId(R.drawable.ccp3d);
			}
			else {
				((OpalRenderer)renderer).setCcpId(R.drawable.ccp2d);
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(mode3dListener);
	}
	
	private boolean isFirstDrawAttempt=true; 
	public boolean drawOnlyTemporary = false;
	public boolean doNotRender = false;
	public float bitmapScale = 1.0f;
	public float bitmapFocusX = 0.0f;
	public float bitmapFocusY = 0.0f;
	public int bitmapAngle = 0;
	public Map<Integer,Bitmap> nativeMaps = new HashMap<Integer,Bitmap>();
	public float bitmapTranslationY = 0;
	public float bitmapTranslationX = 0;
	private Paint bitmapDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	protected boolean isRouteOverviewMode = false;
	protected boolean isRouteOverviewModeChanged = false;
	private boolean enableTap = true;
	protected int saveRouteOverViewModeScale = 0;
	protected boolean isZoomToDestinationMode = false;
	protected boolean isZoomToDestinationModeChanged = false;
	protected int saveZoomToDestinationModeScale = 0;
	protected boolean enableGestures = true;
	private boolean enableTabListener = false;
	protected boolean isDrawing = false;
	protected MultiFingerTapGestureDetector tapDetector;
	private NavigationMapViewOnPinSetGestureListener tapGestureListener;
	
	public void disableTap() {
		enableTap = false;
	}
	
	/**
	 * Always passes false to the superclass and creates the native map view here only for the
	 * master renderer. Returns early in layout-editor mode, before any native call.
	 */
	@Override
	protected void initialize(Context context, boolean isMasterRenderer) {
		super.initialize(context, false);
		
		enableTap = true;
		
		if (isInEditMode()) {
			return;
		}
		
		if(isMasterRenderer)
		{
			jniCPtr = com.garteren.navigation.sdk.MapViewJNI.createMapView();	
		}

		doNotRender = false;
	}
	
	protected void initializeGestures() {
		super.initializeGestures();

		tapGestureListener = new NavigationMapViewOnPinSetGestureListener(this);
		tapDetector = new MultiFingerTapGestureDetector(tapGestureListener);
	}

	/**
	 * Held in a field because SharedPreferences keeps only weak references to its listeners; a
	 * listener created inline could be collected and stop receiving changes.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mode3dListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			if(key.equals("map_3dmode")) {
				boolean mode3d = sharedPreferences.getBoolean(key, false);
				if(renderer instanceof OpalRenderer) {
					((OpalRenderer)renderer).setCcpId(mode3d ? R.drawable.ccp3d : R.drawable.ccp2d);
				}
			}
		}
	};
	
	public NavigationMapViewOnPinSetGestureListener getTapGestureListener() {
		return tapGestureListener;
	}

	/**
	 * nativeInitialized is read before super.finish() so the check below reflects the state from
	 * before teardown. With pooling on, the bitmap stays owned by the pool and is not recycled
	 * here.
	 */
	public void finish() {
		boolean wasInitialized = this.nativeInitialized;

		super.finish();
		
		if(wasInitialized && map != null) {
			Kernel.getInstance().removeFromMap(map);
			if(DO_BITMAP_POOLING == false) //release the android memory immediately
			{
				map.recycle();
				map = null;
			}
			else //pooled bitmap is kept, only mark the next draw as first attempt
			{
				isFirstDrawAttempt = true;
			}
		}
	}
	
	/**
	 * Redraws the EV range trace after each surface size change.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.surfaceChanged(holder, format, width, height);

		showIsochroneTrace();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * Feeds each event to the detectors in a fixed order: rotation only in 2D mode, scaling only
	 * while no rotation runs, taps only while no scale runs, and dragging with a true flag while a
	 * scale or rotation is active. Returns true even when gestures are disabled, so the event is
	 * always consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (this.enableGestures) {
			
			// Reset tap detection while a rotate or scale gesture is running
			if (rotateDetector.isInProgress() || scaleDetector.isInProgress()) {
				tapDetector.reset();
			}

			if (!get3dMode()) {
				if ((scaleGestureListener.isInProgress() == false)) {
					rotateDetector.onTouchEvent(event, false);
				} else {
					rotateDetector.onTouchEvent(event, true);
				}
			}

			if (rotateDetector.isInProgress() == false) {
				scaleDetector.onTouchEvent(event);
			}

			if (enableTap && scaleDetector.isInProgress() == false) {
				tapDetector.onTouchEvent(event);
			}

			if ((scaleGestureListener.isInProgress() == false)
					&& (rotateDetector.isInProgress() == false)) {
				dragDetector.onTouchEvent(event, false);
			} else {
				dragDetector.onTouchEvent(event, true);
			}
		} 
		
		return true;
	}
	
	/**
	 * In half-resolution mode, pixel input is divided by the factor before the superclass converts
	 * it, and pixel output is multiplied afterwards; with factor 2, input (301, 201) becomes (150,
	 * 100) and a result of (150, 100) becomes (300, 200). The input Position is changed in place.
	 * Returns null if the superclass throws a RuntimeException, which is logged.
	 */
	@Override
	public Position transformCoordinates(CoordinateSystem srcCoordSys,
			Position src, CoordinateSystem dstCoordSys)
			throws NavigationRuntimeException {
		
		if (halfResolution && srcCoordSys == CoordinateSystem.PIXEL) {
			src.setX((int) (src.getX() / halfResolutionFactor));
			src.setY((int) (src.getY() / halfResolutionFactor));
		}
		
		Position result = null;
		
		try{
			result = super.transformCoordinates(srcCoordSys, src, dstCoordSys);
			if (halfResolution && dstCoordSys == CoordinateSystem.PIXEL) {
				result.setX((int) (result.getX() * halfResolutionFactor));
				result.setY((int) (result.getY() * halfResolutionFactor));
			}
		}
		catch(RuntimeException e)
		{
			Log.e("PTVNavigator", e.getMessage());
		}
		
		return result;
	}

	public void enableTabListener(boolean enable) {
		enableTabListener = enable;
	}
	
	public void update() {
		super.update();
	}
	
	/**
	 * The old bitmap is recycled only when pooling is off, because pooled bitmaps are reused by
	 * BitmapHelper.
	 */
	public void setMapBitmap(Bitmap bm)
	{
		if (map != null) {
			if(DO_BITMAP_POOLING == false) //Pooling won't recycle the bitmap anywhere!
				map.recycle();
					
			map = null;
		}
		map = bm;
	}
	
	public boolean isDrawing() {
		return MapViewJNI.isDrawing(jniCPtr);
	}
	
	public boolean isZoomToDestinationMode() {
		return isZoomToDestinationMode;
	}
	
	public boolean isRouteOverviewMode() {
		return isRouteOverviewMode;
	}
	
	public boolean isRouteOverviewModeChanged() {
		return isRouteOverviewModeChanged;
	}
	
	public void setIsRouteOverviewModeChanged(boolean changed) {
		isRouteOverviewModeChanged = changed;
	}
	
	public boolean isZoomToDestinationModeChanged() {
		return isZoomToDestinationModeChanged;
	}
	
	public void setIsZoomToDestinationModeChanged(boolean changed) {
		isZoomToDestinationModeChanged = changed;
	}
	
	public void set3dMode(boolean mode3d) throws NavigationRuntimeException {
		com.garteren.navigation.sdk.MapViewJNI.set3dMode(jniCPtr, mode3d);
		if(renderer instanceof OpalRenderer) {
			((OpalRenderer)renderer).setCcpId(mode3d ? R.drawable.ccp3d : R.drawable.ccp2d);
		}
		drawOnlyTemporary = false;
		update();
	}
	
	public void zoom2Route(int x, int y, int scale) {
		try {
			MapViewJNI.zoom2Route(jniCPtr, x, y, scale); 
		} catch (Exception e) {
			Log.e("PTV Navigator", "Exception caught: "+e.getMessage());
		}
	}
	
	/**
	 * Entering this mode leaves route overview first and saves the current scale; leaving it
	 * restores that scale if one was saved, with 0 meaning none. For example, entering at scale
	 * 5000 and leaving later sets the scale back to 5000 and clears the saved value. The changed
	 * flag is set only on a real transition and is cleared only through its setter.
	 */
	public void setIsZoomToDestinationMode(boolean isZtDMode) {
		
		if (isZtDMode && isRouteOverviewMode) {
			setIsRouteOverviewMode(false);
		}
		if (isZtDMode && isZoomToDestinationMode == false) {
			this.saveZoomToDestinationModeScale = getScale();
		}
		if (isZtDMode == false && isZoomToDestinationMode) {
			if (saveZoomToDestinationModeScale != 0) {
				this.setScale(saveZoomToDestinationModeScale);
				saveZoomToDestinationModeScale = 0;
			}
		}
		
		if (isZoomToDestinationMode != isZtDMode) {
			this.isZoomToDestinationModeChanged = true;
		}
		isZoomToDestinationMode = isZtDMode;
	}
	
	/**
	 * Entering saves the current scale, also when the mode is already on, and leaves
	 * zoom-to-destination first; leaving restores the saved scale if it is not 0.
	 */
	public void setIsRouteOverviewMode(boolean isROMode) {
		
		if (isROMode) {
			if (isZoomToDestinationMode) {
				setIsZoomToDestinationMode(false);
			}
			if (isRouteOverviewMode == false) {
				saveRouteOverViewModeScale = getScale();
			} else {
				saveRouteOverViewModeScale = getScale();
			}
		} else { // roMode == false
			if (isRouteOverviewMode) {
				if (saveRouteOverViewModeScale != 0) {
					this.setScale(saveRouteOverViewModeScale);
					saveRouteOverViewModeScale = 0;
				}
			}
		}
		
		if (isRouteOverviewMode != isROMode) {
			this.isRouteOverviewModeChanged = true;
		}
		isRouteOverviewMode = isROMode;
	}

	/**
	 * Snapshot of the view's display settings, captured and restored by the navigation subclass.
	 */
	class MapState {
		
		protected boolean is3dMode;
		protected boolean isNorthernAdjusted;
		protected int horizontalOffset;		
		protected int orientation;
		protected int scale;
		protected Position fixPoint;
		protected boolean autoZoomMap;
		protected boolean autoMoveMap;
		protected boolean autoRotateMap;
		protected boolean autoFixPoint;
		
	}

	public boolean isDoNotRender() {
		return doNotRender;
	}

	public void setDoNotRender(boolean doNotRender) {
		this.doNotRender = doNotRender;
	}

	private OnPinPosChangedListener pinPosChangedListener;
	
	public void setPinPosChangedListener(OnPinPosChangedListener pinPosChangedListener) {
		this.pinPosChangedListener = pinPosChangedListener;
	}

	/**
	 * Both notify methods do nothing when no listener is set.
	 */
	public void updatePinPosListener(Position pos) {
		if (pinPosChangedListener != null) {
			pinPosChangedListener.onPinPosChanged(pos);
		}
	}
	
	public void updatePinPosListenerMapTapped() {
		if (pinPosChangedListener != null) {
			pinPosChangedListener.onMapTapped();
		}
	}
	
	private Position lastPinPosition; 

	public void setShowTrafficIconsOnlyOnRoute(boolean showIcons) {
	}
	
	/**
	 * Callback that is executed when the View finished drawing new images.
	 */
	public void onFinishedDrawing(int scale, int angle, Bitmap bitmap) {
	}

	/**
	 * Only for an EV profile: removes the previously stored trace (-1 meaning none), adds the
	 * current isochrone trace with the range colour for both colour arguments and stores its id.
	 * Returns true only when a trace was added.
	 */
	public boolean showIsochroneTrace() {
		if (Kernel.getInstance().getProfileManager().isEVProfile()) {
			if (Kernel.getInstance().getIsochroneTraceId() != -1) {
				this.removeTrace(Kernel.getInstance().getIsochroneTraceId());
				Kernel.getInstance().setIsochroneTraceId(-1);
			}
			Trace trace = Kernel.getInstance().getIsochroneTrace();
			if (trace != null) {
				Color colorNoPlan = Color.fromARGB(getResources().getColor(R.color.ev_range_trace_color));
				int traceID = this.addTrace(false, trace, colorNoPlan, colorNoPlan, 0, 1);
				Kernel.getInstance().setIsochroneTraceId(traceID);
				return true;
			}			
		}
		return false;
	}
	
	public void setNorthenAdjusted(boolean enabled) {
		MapViewJNI.setNorthenAdjusted(jniCPtr, enabled);
	}
	
	public boolean getNorthenAdjusted() {
		return MapViewJNI.getNorthenAdjusted(jniCPtr);
	}
	
	public void setHorizontalOffset(int h) {
		MapViewJNI.setHorizontalOffset(jniCPtr, h);
	}
	
	public int getHorizontalOffset() {
		return MapViewJNI.getHorizontalOffset(jniCPtr);
	}

	/**
	 * Reads the half-resolution settings from the default preferences, using 359, 2 and 200 when
	 * the keys are unset.
	 */
	@Override
	protected HalfResolutionFactors getDefaultHalfResolutionFactors() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		HalfResolutionFactors factors = new HalfResolutionFactors(
				prefs.getInt("map_halfresolution_dpi", 359),
				prefs.getFloat("map_halfresolution_factor", 2),
				prefs.getInt("map_halfresolution_max_ccp_width", 200));
		return factors;
	}
}
