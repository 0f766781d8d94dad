package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.ProcessObserver. */
public class ProcessObserverJNI {
	/**
	 * The Java observer itself goes to the engine; callers get back a long.
	 */
	public final static native long newProcessObserver(ProcessObserver javaSelf);
	public final static native void deleteProcessObserver(long self);
}
