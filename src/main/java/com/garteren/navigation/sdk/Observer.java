package com.garteren.navigation.sdk;

/**
 * Retrieves notifications about background activities.
 *
 */
public class Observer extends NativeObject {
	
	public Observer() {
	}
	
	/**
	 * Does nothing by default; subclasses override it to react when a job ends, with jobId
	 * matching one of the JID constants.
	 */
	public void onFinished(int jobId, int result) {
	}
	
	/**
	 * Does nothing by default; subclasses override it to receive progress for a running job.
	 */
	public void onProgress(int jobId, int progress, int result) {
	}
	
    /************************************/
	/* Enumeration of job notifications */
	/************************************/ 
	
	/** Job id: Reroute to target. */
	public static final int JID_REROUTE_TO_TARGET = 21;
	/** Job id: Reroute to route. */
	public static final int JID_REROUTE_TO_ROUTE = 20;
	/** Job id: Traffic search. */
	public static final int JID_TRAFFIC_SEARCH = 40;	
	/** Job id: Traffic update. */
	public static final int JID_TRAFFIC_UPDATE = 41;

	////////////////////////////////
	@Override
	native long createInstance();
	@Override
	native void deleteInstance(long jniCPtr);

	////////////////////////////////
	/**
	 * Gets the native size of the JNI wrapper instance.
	 */
	static native long getNativeSize();

	
	public Observer(long cPtr, boolean cMemoryOwn)
	{
		super(cPtr, cMemoryOwn);
	}
}
