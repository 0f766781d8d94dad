/*
 * Holds a native signer handle and an ownership flag; signMessage hands the given URL string to
 * native code with that handle and returns the result.
 */
package com.garteren.navigation.segin;

public class QuerySigner {
	private long jniCPtr;
	private boolean jniCMemOwn;

	public QuerySigner(long sourceCPtr, boolean destCMemOwn) {
		jniCMemOwn = destCMemOwn;
		jniCPtr = sourceCPtr;
	}

	public static long getCPtr(QuerySigner querySigner) {
		return (querySigner == null) ? 0 : querySigner.jniCPtr;
	}

	public String signMessage(String url) {
		return QuerySignerJNI.signMessage(jniCPtr, url);
	}
}
