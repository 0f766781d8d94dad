package com.garteren.navigation.sdk;

/**
 * Settings of the navigation algorithm.
 */
public class NavigationSettings extends NativeObject {

	public NavigationSettings() {
	}

	/**
	 * Frees the native instance when the object is collected, then runs the superclass finalizer.
	 */
	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}

	/**
	 * True, if navigation is stopped.
	 *
	 * @return True, if navigation is stopped.
	 */
	public boolean getNavigStopped() {
		return getNavigStopped(jniCPtr);
	}

	/**
	 * Switches the Navigation algorithm on or off.
	 *
	 * @param navigStopped True, if navigation is stopped.
	 */
	public void setNavigStopped(boolean navigStopped) {
		setNavigStopped(jniCPtr, navigStopped);
	}

	/**
	 * True, if rerouting is switched off.
	 *
	 * @return True, if rerouting is switched off.
	 */
	public boolean getVoidReRouting() {
		return getVoidReRouting(jniCPtr);
	}

	/**
	 * Switches rerouting on or off.
	 *
	 * @param voidReRouting True, if rerouting is switched off.
	 */
	public void setVoidReRouting(boolean voidReRouting) {
		setVoidReRouting(jniCPtr, voidReRouting);
	}

	/**
	 * Returns the strategy to be used for automatic re-routing
	 *
	 * @return Defines how the route for re-routing is computed
	 */
	public ReRouteStrategyMode getReRouteStrategy() {
		// Maps the native value to a ReRouteStrategyMode by id; an unknown value returns ERROR.
		for (int i = 0; i < ReRouteStrategyMode.values().length; i++) {
			// The native getter returns a long, which is cast to int before comparison, so values
			// beyond the int range are truncated.
			if ((int) getReRouteStrategy(jniCPtr) == ReRouteStrategyMode.values()[i].getId()) {
				return ReRouteStrategyMode.values()[i];
			}
		}
		return ReRouteStrategyMode.ERROR;
	}

	/**
	 * Defines the strategy to be used for automatic re-routing
	 *
	 * @param mode Defines how the route for re-routing is computed
	 */
	public void setReRouteStrategy(ReRouteStrategyMode mode) {
		// ERROR is never sent to the native side, so the stored strategy stays as it was.
		if (mode != ReRouteStrategyMode.ERROR) {
			setReRouteStrategy(jniCPtr, mode.getId());
		}
	}

	/**
	 * Returns the re-route attraction factor.
	 *
	 * @return Returns the re-route attraction factor value.
	 */
	public long getReRouteAttractionFactor() {
		return getReRouteAttractionFactor(jniCPtr);
	}

	/**
	 * Sets the re-route attraction factor.
	 *
	 * @param reRouteAttractionFactor The re-route attraction factor value to set.
	 */
	public void setReRouteAttractionFactor(long reRouteAttractionFactor) {
		setReRouteAttractionFactor(jniCPtr, reRouteAttractionFactor);
	}

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);

	/**
	 * Gets the native size of the JNI wrapper instance.
	 *
	 * @return The native size.
	 */
	native static long getNativeSize();

	private static native boolean getNavigStopped(long jniCPtr);

	private static native void setNavigStopped(long jniCPtr, boolean navigStopped);

	private static native boolean getVoidReRouting(long jniCPtr);

	private static native void setVoidReRouting(long jniCPtr, boolean voidReRouting);

	private static native long getReRouteStrategy(long jniCPtr);

	private static native void setReRouteStrategy(long jniCPtr, long strategy);

	private static native long getReRouteAttractionFactor(long jniCPtr);

	private static native void setReRouteAttractionFactor(long jniCPtr, long reRouteAttractionFactor);

	/**
	 * Wraps an existing native pointer; cMemoryOwn decides whether this instance owns and frees
	 * it.
	 */
	public NavigationSettings(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
	}

}
