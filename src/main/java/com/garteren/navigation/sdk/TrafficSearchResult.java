/*
 * Read-only view of one native traffic event covering its text fields, category codes, lengths,
 * delays and route relation, each fetched fresh by a static JNI call on jniCPtr. Two values are
 * derived in Java: the simplified category is mapped to an enum, and the blocked-road test is a
 * range check on the raw category.
 */
package com.garteren.navigation.sdk;

public class TrafficSearchResult extends NativeObject {

	/** Internal class for simplified handling of traffic events.
	 *  It is calculated by the JNI API, not set by the SDK.
	 */
	public enum SimplifiedCategory {
		Default (0),
		NonRelevant (1),
		Jam (2),
		Heavy (3),
		Blocked (4);
	
		/**
		 * This is the numeric code that fromInt maps from, and each constant's id equals its
		 * declared position.
		 */
		private int id = 0;
	
		private SimplifiedCategory (int id_) {
			id = id_;
		}
	
		/**
		 * Maps native ids back to constants. Any id outside 0 to 4, such as 7 or -1, yields
		 * Default rather than failing.
		 */
		public static SimplifiedCategory fromInt(int id) {
			switch (id) {
			case 0:
				return Default;
			case 1:
				return NonRelevant;
			case 2:
				return Jam;
			case 3:
				return Heavy;
			case 4:
				return Blocked;
	
			default:
				return Default;
			}
		}
		
		public int getId() {
			return id;
		}
	}
	
	public TrafficSearchResult() {
		super();
	}
	
	public String getDescription() {
		return getDescription(jniCPtr);
	}
	
	public String getReportId() {
		return getReportId(jniCPtr);
	}
	
	public String getProviderName() {
		return getProviderName(jniCPtr);
	}
	
	public String getStartTime() {
		return getStartTime(jniCPtr);
	}
	
	public String getEndTime() {
		return getEndTime(jniCPtr);
	}
	
	public int getCategory() {
		return getCategory(jniCPtr);
	}
	
	public SimplifiedCategory getSimplifiedCategory() {
		// Nothing is cached, so each call asks native code again and maps the returned int through
		// fromInt.
		return SimplifiedCategory.fromInt(getSimplifiedCategory(jniCPtr));
	}
	
	public int getEventLengthCategory() {
		return getCategory(jniCPtr);
	}
	
	public int getEventLength() {
		return getEventLength(jniCPtr);
	}
	
	public int getEventLengthOnRoute() {
		return getEventLengthOnRoute(jniCPtr);
	}
	
	public int getDelay() {
		return getDelay(jniCPtr);
	}
	
	public int getDelayOnRoute() {
		return getDelayOnRoute(jniCPtr);
	}
	
	public int getDelayOnOtherEvent() {
		return getDelayOnOtherEvent(jniCPtr);
	}
	
	public int getDistanceFromStart() {
		return getDistanceFromStart(jniCPtr);
	}
	
	public boolean isRoadBlockedOrClosed() {
		// Only raw categories 51, 52 and 53 count as blocked or closed, so 52 gives true while 50
		// or 54 give false.
		int category = getCategory(jniCPtr);
		return category >= 51 && category <= 53;
	}
	
	public boolean isRoutingRelevant() {
		return isRoutingRelevant(jniCPtr);
	}
	
	public boolean isOnRoute() {
		return isOnRoute(jniCPtr);
	}
	
	public int getRouteIdx() {
		return getRouteIdx(jniCPtr);
	}

	
	/**
	 * The two pointer constructors wrap an existing native result, one with an ownership flag and
	 * one with a parent object, and both hand their arguments to the superclass as given.
	 */
	public TrafficSearchResult(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}
	
	public TrafficSearchResult(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}
	
	

	private static native String getDescription(long jniCPtr);
	
	private static native String getReportId(long jniCPtr);

	private static native String getProviderName(long jniCPtr);

	private static native String getStartTime(long jniCPtr);

	private static native String getEndTime(long jniCPtr);

	private static native int getCategory(long jniCPtr);

	private static native int getSimplifiedCategory(long jniCPtr);

	private static native int getEventLength(long jniCPtr);

	private static native int getEventLengthOnRoute(long jniCPtr);

	private static native int getDelay(long jniCPtr);

	private static native int getDelayOnRoute(long jniCPtr);

	private static native int getDelayOnOtherEvent(long jniCPtr);

	private static native int getDistanceFromStart(long jniCPtr);

	private static native boolean isRoutingRelevant(long jniCPtr);

	private static native boolean isOnRoute(long jniCPtr);

	private static native int getRouteIdx(long jniCPtr);

	static native long  getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);

}
