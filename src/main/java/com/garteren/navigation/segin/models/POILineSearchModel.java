/*
 * Wraps a native POI search along a line, built from a POISearchFilter, with two result lists: all
 * results and those ahead, each counted and indexed separately. Every query catches any Exception
 * from the JNI call and returns a fallback: null for results, 0 for counts and -1 for the filter
 * id. Each returned result is a new POISearchResult wrapper created with ownership true.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.POISearchFilter;
import com.garteren.navigation.sdk.POISearchResult;

public class POILineSearchModel {
	private long jniCPtr;
	private boolean jniCMemOwn;

	public POILineSearchModel(long jniCPtr, boolean jniCMemOwn) {
		this.jniCMemOwn = jniCMemOwn;
		this.jniCPtr = jniCPtr;
	}
	
	public static long getCPtr(POILineSearchModel obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}
	
	@Override 
	protected void finalize() throws Throwable 
	{ 
	  delete(); 
	  super.finalize(); 
	}

	   /**
	    * Frees the native search only when owned, then zeroes the pointer so a second call or the
	    * finalizer does nothing.
	    */
	   public synchronized void delete() { 
	   if (jniCPtr != 0) { 
		   if (jniCMemOwn) { 
			   jniCMemOwn = false; 
	     POILineSearchModelJNI.deletePOILineSearchModel(jniCPtr);
		} 
	    jniCPtr = 0; 
	   }
	 }

	public POILineSearchModel(POISearchFilter filter) {
		// A null filter gives pointer 0 through getCPtr, and that value is what the native
		// constructor receives.
		this(POILineSearchModelJNI.newPOILineSearchModel(POISearchFilter.getCPtr(filter)), true);
	}

	public POISearchResult getResult(int i) {
		long cPtr;
		try {
			cPtr = POILineSearchModelJNI.getResult(jniCPtr, i);
		} catch(Exception e) {
			return null;
		}
		// A native pointer of 0 means there is no result at index i and is returned as null, the
		// same as a caught exception.
		return cPtr != 0 ? new POISearchResult(cPtr, true) : null;
	}

	public POISearchResult getResultAhead(int i) {
		long cPtr;
		try {
			cPtr = POILineSearchModelJNI.getResultAhead(jniCPtr, i);
		} catch(Exception e) {
			return null;
		}
		return cPtr != 0 ? new POISearchResult(cPtr, true) : null;
	}

	public int count() {
		try {
			return POILineSearchModelJNI.count(jniCPtr);
		} catch(Exception e) {
			return 0;
		}
		
	}

	/**
	 * Counts only the ahead list, which getResultAhead indexes; count() covers the list read by
	 * getResult.
	 */
	public int countAhead() {
		try {
			return POILineSearchModelJNI.countAhead(jniCPtr);
		} catch(Exception e) {
			return 0;
		}
	}

	public int getFilterId() {
		try {
			return POILineSearchModelJNI.getFilterId(jniCPtr);
		} catch(Exception e) {
			// Failure yields -1 here, while the counts fall back to 0.
			return -1;
		}
	}

}
