package com.garteren.navigation.sdk;

/**
 * Settings for the maneuver generator used to create human readable maneuver 
 * descriptions.
 */
public class ManeuverGeneratorSettings extends NativeObject{

	public ManeuverGeneratorSettings() {
	}

	public ManeuverGeneratorSettings(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
	}
	
	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long cPtr);

	/**
	 * Gets default separator used between maneuver parts
	 * @return Default separator
	 */
	public char getSeparator() {
		// The value is read straight from the native settings object; nothing is cached on the
		// Java side.
		return getSeparator(jniCPtr);
	}
	/**
	 * Gets the kind of output produced by maneuver generator (meaning human 
	 * readable or technically). 
	 * @return value of the OutputType enum
	 */
	public int getOutputType() {
		// This returns the raw int and does not map it to an OutputType constant, so callers
		// compare the value themselves.
		return getOutputType(jniCPtr);
	}
	/**
	 * Gets whether street names should be included in the maneuver description
	 * @return Whether street names should be included
	 */
	public boolean getSpeakStreetNames() {
		return getSpeakStreetNames(jniCPtr);
	}
	/**
	 * Gets whether signposts should be included in the maneuver description
	 * @return Whether signposts should be included
	 */
	public boolean getSpeakSignPosts() {
		return getSpeakSignPosts(jniCPtr);
	}

	/**
	 * Sets the separator used between maneuver parts
	 * @param separator Separator
	 */
	public void setSeparator(char separator) {
		// The Java char is passed unchanged to the native setter.
		setSeparator(jniCPtr, separator);
	}

	/**
	 * Sets the kind of output produced by maneuver generator (meaning human 
	 * readable or technically).
	 * @param outputType value of the OutputType enum
	 */
	public void setOutputType(int outputType) {
		// No range check is made here, so any int reaches the native side.
		setOutputType(jniCPtr, outputType);
	}
	/**
	 * Sets whether street names should be included in the maneuver description
	 * @param speakStreetNames Whether street names should be included
	 */
	public void setSpeakStreetNames(boolean speakStreetNames) {
		setSpeakStreetNames(jniCPtr, speakStreetNames);
	}
	/**
	 * Sets whether signposts should be included in the maneuver description
	 * @param speakSignPosts Whether signposts should be included
	 */
	public void setSpeakSignPosts(boolean speakSignPosts) {
		setSpeakSignPosts(jniCPtr, speakSignPosts);
	}

	/**
	 * This reports the size of the native settings structure.
	 */
	static native long getNativeSize();

	private static native char getSeparator(long jniCPtr);
	private static native int getOutputType(long jniCPtr);
	private static native boolean getSpeakStreetNames(long jniCPtr);
	private static native boolean getSpeakSignPosts(long jniCPtr);

	private static native void setSeparator(long jniCPtr, 
			char separator);
	private static native void setOutputType(long jniCPtr, 
			int outputType);
	private static native void setSpeakStreetNames(long jniCPtr, 
			boolean speakStreetNames);
	private static native void setSpeakSignPosts(long jniCPtr, 
			boolean speakSignPosts);
}
