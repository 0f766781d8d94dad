package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.QuerySigner. */
public class QuerySignerJNI {
	/**
	 * Takes the URL and returns the signed result as a String.
	 */
	public final static native String signMessage(long self, String url);
}
