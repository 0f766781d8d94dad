package com.garteren.navigation.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.garteren.navigation.sdk.compatibility.ScaleGestureDetector;
import com.garteren.navigation.sdk.view.DragGestureDetector;
import com.garteren.navigation.sdk.view.MapViewOnDragGestureListener;
import com.garteren.navigation.sdk.view.MapViewOnRotateGestureListener;
import com.garteren.navigation.sdk.view.MapViewOnScaleGestureListener;
import com.garteren.navigation.sdk.view.OnScaleGestureListener;
import com.garteren.navigation.sdk.view.RotateGestureDetector;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The MapView is used to draw a map.
 * <br>
 *
 * The map is divided into 10000 logical units horizontally (like degree/10000). The map is rotated but not stretched,
 * so units on the vertical axis have the same size as on the horizontal axis. This means there
 * may be more than 10000 vertical units, and horizontal coordinates may be negative.<br>
 * This does NOT apply to displayed pixels, the top left of the visible part of the map corresponds to pixel 0/0.<br>
 * <br>
 * If you implement your own map view, make sure that calls to glViewport use <t>scaledWidth</t> and
 * <t>scaledHeight</t> to correctly implement the half resolution.
 */
public class MapView
	extends GLSurfaceView
	implements SurfaceHolder.Callback {


	/**
	 * Displays whose average of x and y DPI is at or above this value get half resolution by
	 * default; the comparison in initializeHalfResolution is inclusive.
	 */
	protected static final int DEFAULT_MAP_HALFRESOLUTION_DPI = 359;
	/**
	 * Divisor applied to view size and gesture deltas when half resolution is on; 2.0 renders a
	 * 1080x1920 view into 540x960.
	 */
	protected static final float DEFAULT_MAP_HALFRESOLUTION_FACTOR = 2.0f;
	protected static final int DEFAULT_MAP_HALFRESOLUTION_MAX_CCP_WIDTH = 200;

	/**
	 * The pointer to the C map view object. Don't change its value since the constructor and destructor set it.
	 */
	protected boolean jniCMemOwn = false;
	/**
	 * Zero means no native view; delete() resets it to zero so a second delete or finalize does
	 * nothing.
	 */
	protected long jniCPtr = 0;

	/**
	 * A bitmap that stores the map.
	 */
	public Bitmap map;

	/**
	 * Kept here as well as handed to the renderer, so set and remove must update both together.
	 */
	protected OnInitializeListener onInitializeListener = null;

	protected DragGestureDetector dragDetector;
	protected ScaleGestureDetector scaleDetector;
	protected OnScaleGestureListener scaleGestureListener;
	protected RotateGestureDetector rotateDetector;

	protected Context context;

	/**
	 * This flag shows if the native core is initialized.
	 */
	protected boolean nativeInitialized = false;

	/**
	 * Not read or written by any shown method of this class.
	 */
	private boolean isActive = false;

	private int previousWidth = -1;
	private int previousHeight = -1;

	private boolean drawn = false;

	/**
	 * Whether the city center point is visible
	 */
	protected boolean ccpVisible = true;

	/**
	 * Draw in half resolution
	 */
	protected boolean halfResolution = false;

	/**
	 * Factor to use when drawing in half resolution
	 */
	protected float halfResolutionFactor = 1;

	/**
	 * Max city center point width when drawing in half resolution
	 */
	protected int halfResolutionMaxCCPWidth = 200;

	/**
	 * Set outside the shown methods; together with the scaled fields they hold the view size
	 * before and after dividing by the half resolution factor.
	 */
	protected int originalWidth;
	protected int originalHeight;
	protected int scaledWidth;
	protected int scaledHeight;
	protected boolean surfaceReady;

	/**
	 * Whether to update the MapView.
	 * Default is <b>true</b>.
	 *
	 * @see MapView#update()
	 */
	protected static AtomicBoolean updatable = new AtomicBoolean( true );

	protected MapViewRenderer renderer;


	/**
	 * MapMarkerStyle defines the style of the map marker
	 */
	public enum MapMarkerStyle {
		None(0),
		Round(1),
		Directed(2);

		private int value = 0;

		MapMarkerStyle(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}


	/**
	 * Constructor used by reflection of inflate method (reused views). Not needed by static constructors.
	 *
	 * @param context context to use for the MapView
	 */
	public MapView(Context context) {
		super(context);
		// The EGL version must be chosen before setRenderer runs in initialize, because
		// GLSurfaceView fixes it when the renderer is set. The GL renderer needs ES 3; the bitmap
		// renderer needs ES 2.
		setEGLContextClientVersion( useNewRenderer() ? 3 : 2);
		initialize(context, true);
	}

	/**
	 * Constructor used by reflection of inflate method (reused views). Not needed by static constructors.
	 *
	 * @param context	Context to use for the MapView
	 * @param attrs		The styles that are used.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion( useNewRenderer() ? 3 : 2);
		initialize(context, true);
	}

	/**
	 * Called from initialize only after jniCPtr is assigned, so the GL renderer receives the live
	 * native pointer and not zero.
	 */
	protected MapViewRenderer createRenderer()
	{
		return useNewRenderer() ? new GLRenderer(jniCPtr, this.context) : new OpalRenderer(this, this.context);
	}
	/**
	 * Initialize a map view with the fields of a C map view object.
	 *
	 * @param context			Context of the application
	 * @param createNativeView	True if the C object shall be created
	 */
	protected void initialize(Context context, boolean createNativeView) {

		// The layout editor preview returns here, before any native or GL setup. In that case
		// renderer and the gesture detectors stay null.
		if(isInEditMode()) {
			return;
		}

		// Ownership is claimed even when createNativeView is false, so delete() will free whatever
		// pointer a subclass stores in jniCPtr.
		this.jniCMemOwn = true;
		if( createNativeView )
			this.jniCPtr = MapViewJNI.createMapView();

		this.context = context;

		getHolder().addCallback(this);
		// The renderer must exist before initializeGestures, because setHalfResolution forwards
		// the factor to it.
		renderer = createRenderer();
		this.setRenderer( renderer );
		// Frames are drawn only after requestRender, which update() calls. Without this mode the
		// map would redraw continuously.
		setRenderMode( RENDERMODE_WHEN_DIRTY );
		initializeGestures();
	}

	protected void initializeGestures() {
		// Must run before the listeners are built, because they copy halfResolutionFactor at
		// construction and do not see later changes.
		initializeHalfResolution();
		scaleGestureListener = new MapViewOnScaleGestureListener(this, halfResolutionFactor);
		this.scaleDetector = new ScaleGestureDetector( context, this.scaleGestureListener);
		this.rotateDetector = new RotateGestureDetector(new MapViewOnRotateGestureListener(this), this);
		this.dragDetector = new DragGestureDetector(new MapViewOnDragGestureListener(this, halfResolutionFactor));
	}

	/**
	 * Describes factors used for half resolution.
	 */
	public static class HalfResolutionFactors {

		/**
		 * Minimum DPI from with half resolution should be activated automatically.
		 */
		public int dpi;

		/**
		 * Half resolution factor (e.g. use a factor of 2 to display of the map at 1/2 resolution)
		 */
		public float factor;

		/**
		 * Maximum width of the city center point when drawing in half resolution.
		 */
		public int maxCcpWidth;

		public HalfResolutionFactors(int dpi, float factor, int maxCcpWidth) {
			this.dpi = dpi;
			this.factor = factor;
			this.maxCcpWidth = maxCcpWidth;
		}
	}

	protected HalfResolutionFactors getDefaultHalfResolutionFactors()
	{
		return new HalfResolutionFactors(
				DEFAULT_MAP_HALFRESOLUTION_DPI,
				DEFAULT_MAP_HALFRESOLUTION_FACTOR,
				DEFAULT_MAP_HALFRESOLUTION_MAX_CCP_WIDTH);
	}

	/**
	 * Initializes the activation of half resolution (default DPI is used).
	 */
	protected void initializeHalfResolution() {

		// Get the DPI
		Display display = ((WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // For example, an xdpi of 400 and a ydpi of 420 average to 410, which is at least 359, so
	    // half resolution is switched on.
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);
	    float dpi = (outMetrics.xdpi + outMetrics.ydpi) / 2;

		HalfResolutionFactors halfResolutionFactors = getDefaultHalfResolutionFactors();

	    if(dpi >= halfResolutionFactors.dpi) {
	    	halfResolution = true;
	    	setHalfResolution(halfResolution, halfResolutionFactors.factor, halfResolutionFactors.maxCcpWidth);
	    }
	    else {
	    	halfResolution = false;
	    	// Without half resolution the factor is 1, and the maximum city center point width
	    	// becomes 100 rather than the default 200.
	    	setHalfResolution(halfResolution, 1, 100);
	    }
	}

	/**
	 * Returns the intern reference to the native counterpart as a long. The long is 0 if the Object
	 * is null.
	 *
	 * Used in swig-generated code.
	 *
	 * @param obj the java MapView
	 * @return	the pointer to the C map view object. Use cast to (CMapView *) before using it.
	 */
	public static long getCPtr(MapView obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	/**
	 * Touch events are converted to scale, rotate and drag events.
	 *
	 * Two-finger-movements are interpreted as scale events, twisting is understood as rotate events
	 * and one finger movement is regarded as drag events.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Rotation is fed every event. Scale is suppressed while a rotation runs, and drag is
		// suppressed while either scale or rotation runs, so a single gesture never pans and zooms
		// at once.
		this.rotateDetector.onTouchEvent(event, this.scaleGestureListener.isInProgress());
		if(!this.rotateDetector.isInProgress()) {
			this.scaleDetector.onTouchEvent(event);
		}
		this.dragDetector.onTouchEvent(event, this.scaleGestureListener.isInProgress() || this.rotateDetector.isInProgress());

		// Every touch is consumed, so parent views never receive it.
		return true;
	}

	/**
	 * Resume the renderer of this map view. Call this method when the app returns from the
	 * background.
	 */
	public void resume() {
		if( renderer != null )
			renderer.resume();
	}

	/**
	 * Finish the renderer of this map view.
	 */
	public void finish() {
		if( renderer != null )
			renderer.finish();
	}

	/**
	 * Sets a listener that is called just after the map is initialized.
	 *
	 * @param onInitializeListener
	 */
	public void setOnInitializeListener(OnInitializeListener onInitializeListener) {
		this.onInitializeListener = onInitializeListener;
		// renderer is null in edit mode, and this line would then throw.
		renderer.setOnInitializeListener( onInitializeListener );
	}

	/**
	 * Removes the initialize listener.
	 */
	public void removeOnInitializeListener() {
		this.onInitializeListener = null;
		renderer.setOnInitializeListener( null );
	}

	/**
	 * Returns the device's {@link Bitmap} for the given width and height, used in the OPAL renderer.
	 */
	protected Bitmap getBitmap(int width, int height) {
		// RGB_565 uses 2 bytes per pixel and has no alpha channel.
		return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	}

	/**
	 * Is called just after the native core is initialized.
	 *
	 * Overwrite this method when the MapView is the main component of the application.
	 * Call super.onInitialized() to refresh the traffic traces and icons.
	 */
	protected void onInitialized() {
		NavigationSDK.refreshTrafficTracesAndIcons(true);
	}

	/**
	 * Allow calls to update()
	 */
	public static void allowUpdates() {
		updatable.set(true);
	}

	/**
	 * Deny calls to update()
	 */
	public static void denyUpdates() {
		updatable.set(false);
	}

	/**
	 * @return <b>true</b> if calls to update() are being processed, <b>false</b> otherwise
	 */
	public static boolean isUpdateable() {
		return updatable.get();
	}

	/**
	 * Tells the MapView to declare the current map rendering as invalid and
	 * re-render the MapView.
	 *
	 * This method has no effect if {@link MapView#denyUpdates()} was called before.
	 *
	 * This method should be called by the application when it needs to
	 * force a redraw. For example, calling this method is useful when the
	 * world data displayed by the MapView has been updated.
	 */
	public void update() {
		// The flag is static, so denyUpdates() suppresses redraws for every MapView instance.
		if( updatable.get() )
			requestRender();
	}

	@Override
	protected void finalize() throws Throwable {
		// The callback is removed before the native view is freed, so the surface cannot call into
		// a deleted object.
		getHolder().removeCallback(this);
		delete();
		super.finalize();
	}

	/**
	 * Deletes the native map view if this object owns it.
	 */
	public synchronized void delete() {
		// The method is synchronized so that finalize and an explicit call cannot free the same
		// pointer twice.
		if( this.jniCPtr != 0 ) {
			if( this.jniCMemOwn ) {
				this.jniCMemOwn = false;
				MapViewJNI.deleteMapView(this.jniCPtr);
			}
			this.jniCPtr = 0;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		if( renderer != null )
			renderer.cleanup();
	}

	protected void initializeNative(Bitmap bitmap) throws NavigationRuntimeException {
		MapViewJNI.initializeNative(this.jniCPtr, bitmap);
	}

	protected void finalizeNative() throws NavigationRuntimeException {
		MapViewJNI.finalizeNative(this.jniCPtr);
	}

	/**
	 * Returns the fix point.
	 *
	 * @return the position of the fix point
	 * @throws NavigationRuntimeException
	 */
	public Position getFixPoint() throws NavigationRuntimeException {
		long cPos = MapViewJNI.getFixPoint(this.jniCPtr);
		// The native side returns zero when there is no position. That case is reported as a
		// NullPointerException rather than being returned as null.
		if( cPos == 0 )
			throw new NullPointerException("Position pointer is 0!");
		// The true argument makes the returned Position own the native copy it wraps.
		return new Position(cPos, true);
	}

	public int getMapMarkerStyle() throws NavigationRuntimeException {
		return MapViewJNI.getMapMarkerStyle(this.jniCPtr);
	}

	public boolean getMapMarkerNorthernAdjusted() throws NavigationRuntimeException {
		return MapViewJNI.getMapMarkerNorthernAdjusted(this.jniCPtr);
	}

	public int getMapMarkerOrientation() throws NavigationRuntimeException {
		return MapViewJNI.getMapMarkerOrientation(this.jniCPtr);
	}

	/**
	 * Returns the position of the map marker.
	 *
	 * @return the position of the map marker
	 * @throws NavigationRuntimeException
	 */
	public Position getMapMarkerCenter() throws NavigationRuntimeException {
		long cPos = MapViewJNI.getMapMarkerCenter(this.jniCPtr);
		if( cPos == 0 )
			throw new NullPointerException("Position pointer is 0!");
		return new Position(cPos, true);
	}

	public int getBrightness() throws NavigationRuntimeException {
		return MapViewJNI.getBrightness(this.jniCPtr);
	}

	public boolean getRenderHouseNr() throws NavigationRuntimeException {
		return MapViewJNI.getRenderHouseNr(this.jniCPtr);
	}

	public boolean getRenderStreetNames() throws NavigationRuntimeException {
		return MapViewJNI.getRenderStreetNames(this.jniCPtr);
	}

	public boolean get3dMode() throws NavigationRuntimeException {
		return MapViewJNI.get3dMode(this.jniCPtr);
	}

	public int getBackgroundColor() throws NavigationRuntimeException {
		return MapViewJNI.getBackgroundColor(this.jniCPtr);
	}

	/**
	 * Returns the current center of the map.
	 *
	 * @return the center of the map
	 * @throws NavigationRuntimeException
	 */
	public Position getCenter() throws NavigationRuntimeException {
		long cPos = MapViewJNI.getCenter(this.jniCPtr);
		if( cPos == 0 )
			throw new NullPointerException("Position pointer is 0!");
		return new Position(cPos, true);
	}

	public boolean getGrayMode() throws NavigationRuntimeException {
		return MapViewJNI.getGrayMode(this.jniCPtr);
	}

	public boolean getNightMode() throws NavigationRuntimeException {
		return MapViewJNI.getNightMode(this.jniCPtr);
	}

	public int getOrientation() throws NavigationRuntimeException {
		return MapViewJNI.getOrientation(this.jniCPtr);
	}


	/**
	 * Adds a ship trace to the map. This is helpful when doing a ship simulation.
	 *
	 * @param invisible		if true, then the trace is not immediately visible.
	 * @param trace			trace object with the trace points the caller wants to add
	 * @param tracecolors	the colors of the trace
	 * @param bordercolor	the color of the trace border, if applicable
	 * @param width			width of the line in pixels
	 * @param bordersize	width of the trace border, if applicable, in pixels
	 * @return				the index of the trace. This must be used to access this trace later
	 * @throws NavigationRuntimeException
	 */
	public int addTrace(boolean invisible, Trace trace, Color tracecolors, Color bordercolor, int width, int bordersize) throws NavigationRuntimeException {
		// A null or empty trace adds nothing and returns -1. Only the first point's pointer and
		// the count cross the native boundary, so the points must be contiguous in native memory.
		if( trace != null && trace.getPoints().size() > 0 ) {
			Position pos =	trace.getPoints().get(0);

			return MapViewJNI.addTrace(this.jniCPtr, invisible, trace.getPoints().size(), Position.getCPtr(pos), tracecolors.toBGR(), bordercolor.toBGR(), width, bordersize);
		}
		return -1;
	}

	/**
	 * Adds a trace (only create for a few purposes) to the map view.
	 *
	 * @param informationOnly			if true, then the trace is not immedaitely visible
	 * @param traceSize					number of trace points
	 * @param ptArray					array that holds the list of trace points
	 * @param traceColour				the colors of the trace
	 * @param borderColour				border color of the trace (defines the border color)
	 * @param traceWidth				width of the line in pixels
	 * @param borderWidth				width of the trace border
	 * @throws NavigationRuntimeException
	 */
	public int addTrace(boolean informationOnly, int traceSize, PositionArray ptArray, Color traceColour, Color borderColour, int traceWidth, int borderWidth) throws NavigationRuntimeException
	{
		// traceSize is passed on unchecked against ptArray.size(), so it must not exceed the array
		// length.
		if( traceSize > 0 && ptArray != null && ptArray.size() > 0 )
		{
			long start = Position.getCPtr( ptArray.get(0) );
			return MapViewJNI.addTrace(this.jniCPtr, informationOnly, traceSize, start, traceColour.toBGR(), borderColour.toBGR(), traceWidth, borderWidth);
		}
		return -1;
	}

	/**
	 * Removes a trace from the map.
	 *
	 * @param oldTraceId	ID of the trace
	 * @throws NavigationRuntimeException
	*/
	public void removeTrace(int oldTraceId) throws NavigationRuntimeException {
		MapViewJNI.removeTrace(this.jniCPtr, oldTraceId);
	}

	/**
	 * Returns the current scale of the map.
	 *
	 * @return the scale of the map
	 * @throws NavigationRuntimeException
	 */
	public int getScale() throws NavigationRuntimeException {
		return MapViewJNI.getScale(this.jniCPtr);
	}

	/**
	 * Sets the style of the ship trace.
	 *
	 * @param lineStyle			0=continuous
	 * @param minPointDistance	minimum distance between two trace ponts in pixels
	 * @param lineWidth			width of the ship trace in pixels
	 * @param borderWidth		width of the trace border, if applicable
	 * @throws NavigationRuntimeException
	 */
	public void setStandardTraceParameters(short lineStyle, int minPointDistance, int lineWidth, int borderWidth) throws NavigationRuntimeException {
		MapViewJNI.setStandardTraceParameters(this.jniCPtr, lineStyle, minPointDistance, lineWidth, borderWidth);
	}


	/**
	 * Sets the fix point (red dot symbol)
	 *
	 * @param position	the position of the fix point, null removes the fix point
	 * @throws NavigationRuntimeException
	 */
	public void setFixPoint(Position position) throws NavigationRuntimeException {
		// A null position yields pointer zero, which the doc describes as removing the fix point.
		long cPtr = Position.getCPtr(position);
		MapViewJNI.setFixPoint(this.jniCPtr, cPtr);
	}

	/**
	 * Sets the map marker (blue dot symbol)
	 *
	 * @param center	position of the map marker, null removes the map marker
	 * @param direction	direction of the map marker (0..360).
	 * @param mirrored	whether the map marker is always oriented to north (true) or moves with the map (false).
	 * @param style		style of the map marker
	 * @throws NavigationRuntimeException
	 */
	public void setMapMarker(Position center, int direction, boolean mirrored, MapMarkerStyle style) throws NavigationRuntimeException {
		long cPtr = Position.getCPtr(center);
		// A null style throws here.
		MapViewJNI.setMapMarker(this.jniCPtr, cPtr, direction, mirrored, style.getValue());
	}

	/**
	 * Sets the visibility of 2D and 3D maneuver arrows.
	 *
	 * @param visible2d	visibility of 2D maneuver arrows. true = on, false = hidden
	 * @param visible3d	visibility of 3D maneuver arrows. true = on, false = hidden
	 * @throws NavigationRuntimeException
	 */
	public void setManeuverArrowVisibility(boolean visible2d, boolean visible3d) throws NavigationRuntimeException {
		MapViewJNI.setManeuverArrowVisibility(this.jniCPtr, visible2d, visible3d);
	}

	/**
	 * Turns the rendering of house numbers (renderHouseNr) and street names (renderStreetNames) on or off.
	 *
	 * @param renderHouseNr		set value to true, if you want to render the house numbers, false if you don't
	 * @param renderStreetNames	set value to true, if you want to render street names, false if you don't
	 * @throws NavigationRuntimeException
	 */
	public void setStyles(boolean renderHouseNr, boolean renderStreetNames) throws NavigationRuntimeException {
		MapViewJNI.setStyles(this.jniCPtr, renderHouseNr, renderStreetNames);
	}

	/**
	 * Sets the brightness of the map image. The higher the brightness value the brighter the map.
	 *
	 * @param brightness current brightness value
	 * @throws NavigationRuntimeException
	 */
	public void setBrightness(int brightness) throws NavigationRuntimeException {
		MapViewJNI.setBrightness(this.jniCPtr, brightness);
	}

	/**
	 * Sets the 3D-mode of the map. In 3D the map shows a three-dimensional representation of buildings, if
	 * such buildings are available for the current map.
	 *
	 * @param is3dVisible true = 3D on, false = 3D off
	 * @throws NavigationRuntimeException
	 */
	public void set3dMode(boolean is3dVisible) throws NavigationRuntimeException {
		MapViewJNI.set3dMode(this.jniCPtr, is3dVisible);
	}

	/**
	 * Sets the current center of the map.
	 *
	 * @param center	current center of the map
	 * @throws NavigationRuntimeException
	 */
	public void setCenter(Position center) throws NavigationRuntimeException {
		// The true value marks the call as a phone event to the native side.
		MapViewJNI.setCenter(this.jniCPtr, Position.getCPtr(center), true);
	}

	/**
	 * Sets the current center of the map.
	 *
	 * @param center	current center of the map
	 * @throws NavigationRuntimeException
	 */
	public void setCenter(GeoPosition center) throws NavigationRuntimeException {
		// The GeoPosition is converted to a Position before its native pointer is passed.
		MapViewJNI.setCenter(this.jniCPtr, Position.getCPtr(center.toPosition()), true);
	}

	/**
	 * Sets the gray mode of the map. In gray mode the map is rendered in shades of gray.
	 *
	 * @param isGrayMode	true = gray mode on, false = gray mode off
	 * @throws NavigationRuntimeException
	 */
	public void setGrayMode(boolean isGrayMode) throws NavigationRuntimeException {
		MapViewJNI.setGrayMode(this.jniCPtr, isGrayMode);
	}

	/**
	 * Sets the current night mode of the map.
	 *
	 * @param isNightMode	true = night mode on, false = night mode off
	 * @throws NavigationRuntimeException
	 */
	public void setNightMode(boolean isNightMode) throws NavigationRuntimeException {
		MapViewJNI.setNightMode(this.jniCPtr, isNightMode);
	}

	/**
	 * Sets the current orientation of the map.
	 *
	 * @param angle		current orientation in degrees from -180 to +180, 0 means north up
	 * @throws NavigationRuntimeException
	 */
	public void setOrientation(int angle) throws NavigationRuntimeException {
		MapViewJNI.setOrientation(this.jniCPtr, angle);
	}

	/**
	 * Sets the current map scale of the map.
	 *
	 * @param scale		current scale
	 * @throws NavigationRuntimeException
	 */
	public void setScale(int scale) throws NavigationRuntimeException {
		MapViewJNI.setScale(this.jniCPtr, scale);
	}

	/**
	 * Sets the current scale position.
	 *
	 * @param position	current scale position
	 * @throws NavigationRuntimeException
	 */
	public void setScalePosition(Position position) throws NavigationRuntimeException {
		// Update y value with respect to current layout of component
		position.setY((int)(getHeight() / halfResolutionFactor) - position.getY());
		MapViewJNI.setScalePosition(this.jniCPtr, Position.getCPtr(position));
	}

	public void translateMapByPixelPos(int fromX, int fromY, int toX, int toY) throws NavigationRuntimeException {
		MapViewJNI.translateMapByPixelPos(this.jniCPtr, fromX, fromY, toX, toY);
	}

	/**
	 * Transforms coordinate to another CoordinateSystem according to the current CoordinateSystem.
	 *
	 * @param fromSystem	coordinatesystem of the source value
	 * @param value		coordinates of the source value
	 * @param toSystem		coordinatesystem of the target value
	 * @return			coordinates of the target value, null if the source value can't transformed
	 * @throws NavigationRuntimeException
	 */
	public Position transformCoordinates(CoordinateSystem fromSystem, Position value, CoordinateSystem toSystem) throws NavigationRuntimeException {
		long cPtr = Position.getCPtr(value);
		long cPos = MapViewJNI.transformCoordinates(this.jniCPtr, fromSystem.getId(), cPtr, toSystem.getId());
		// A result of zero means the transform failed, and null is returned rather than thrown.
		return (cPos == 0)?null:new Position(cPos, true);
	}

	/**
	 * Sets the navigation information for display.
	 *
	 * @param information the navigation information to display
	 */
	public void setNavigationInformation(NavigationInformation information) {
		MapViewJNI.setNavigationInformation(this.jniCPtr, NavigationInformation.getCPtr(information));
	}

	/**
	 * Moves the map to show the complete current route.
	 * Map is heading north up.
	 */
	public void zoom2Route() {
		// Zero insets on top, left and right.
		MapViewJNI.zoom2Route(this.jniCPtr, 0, 0, 0);
	}


	/**
	 * Moves the map to show the complete current route.
	 * Map is heading north up.
	 *
	 * @param top
	 * @param left
	 * @param right
	 */
	public void zoom2Route(int top, int left, int right) {
		MapViewJNI.zoom2Route(this.jniCPtr, top, left, right);
	}


	/**
	 * Moves the map to show a trace.
	 * Map is heading north up.
	 *
	 * @param traceId
	 * @param border
	 * @param duration
	 */
	public boolean zoom2Trace(int traceId, int border, int duration) {
		return MapViewJNI.zoom2Trace(this.jniCPtr, traceId, border, duration);
	}

	/**
	 * Sets the visibility of the City Center Point in the MapView.
	 *
	 * @param visible
	 */
	public void ccpVisible(boolean visible) {
		this.ccpVisible = visible;
		MapViewJNI.ccpVisible(this.jniCPtr, visible);
	}

	/**
	 * Enables/Disables the moving of the map when the user moves its location.
	 *
	 * @param autoMoveMap
	 */
	public void setAutoMoveMap(boolean autoMoveMap) {
		MapViewJNI.setAutoMoveMap(this.jniCPtr, autoMoveMap);
	}


	/**
	 * Returns the width of a rendered map.
	 * This value differs from the view size if the map is rendered in half resolution.
	 *
	 * @return the scaled width
	 */
	public int getScaledWidth() {
		return scaledWidth;
	}

	/**
	 * Returns the height of a rendered map.
	 * This value differs from the view size if the map is rendered in half resolution.
	 *
	 * @return the scaled height
	 */
	public int getScaledHeight() {
		return scaledHeight;
	}

	/**
	 * Returns whether the map is drawn in half resolution.
	 */
	public boolean isHalfResolution() {
		return halfResolution;
	}

	/**
	 * Returns the used factor for half resolution.
	 */
	public float getHalfResolutionFactor() {
		return halfResolutionFactor;
	}

	/**
	 * Returns the maximum width of the city center point when half resolution is enabled.
	 */
	public int getHalfResolutionMaxCCPWidth() {
		return halfResolutionMaxCCPWidth;
	}

	/**
	 * Sets half resolution for this map.
	 * @param halfResolution
	 * @param halfResolutionFactor to use to determine the resolution
	 * @param halfResolutionMaxCCPWidth maximum width of the city center point
	 */
	public void setHalfResolution(boolean halfResolution, float halfResolutionFactor, int halfResolutionMaxCCPWidth) {
		this.halfResolution = halfResolution;
		this.halfResolutionFactor = halfResolutionFactor;
		this.halfResolutionMaxCCPWidth = halfResolutionMaxCCPWidth;
		// renderer is null in edit mode, and this line would then throw.
		this.renderer.setHalfResolution(halfResolution, halfResolutionFactor);
	}


	/**
	 * Sets the map design.
	 *
	 * @param path	the absolute directory path to the map design, not <b>null</b>
	 * @param reloadCachedData	if true clears the cached data from RAM and file
	 */
	public void setMapDesign(File path, boolean reloadCachedData) {
		// A null path throws here.
		MapViewJNI.setMapDesign(this.jniCPtr, path.getAbsolutePath(), reloadCachedData);
	}

	/**
	 * Execute an automatic zoom of the map.
	 *
	 * @param navinfo		Navigation information
	 * @param lastGpsData	GPS data, may be null if there is a position available from a simulation
	 * @param handleZoom	whether the map view should zoom to the current position according to the vehicle speed
	 */
	public void doAutoZoom(NavigationInformation navinfo, GPSData lastGpsData, boolean handleZoom ) {
		MapViewJNI.doAutoZoom(this.jniCPtr, NavigationInformation.getCPtr(navinfo), GPSData.getCPtr(lastGpsData), handleZoom);
	}

	/**
	 * Describes how to compile drawing of this map view.
	 *
	 * If you have implemented a custom rendereer feel free to override.
	 *
	 * @return flag stating if either the opal or the GL renderer shall be used
	 */
	public boolean useNewRenderer()
	{
		// Subclasses that return true get ES 3 and the GL renderer; the choice must not change
		// after construction.
		return false;
	}
}
