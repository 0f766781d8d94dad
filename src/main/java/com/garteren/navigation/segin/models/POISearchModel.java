/*
 * Wraps a native POI search model. search() sends the text, flags, optional center position, a
 * limit and an observer to the native side, and count(), getResult() and the selected index then
 * read the outcome. Null position or observer arguments reach native code as pointer 0 through
 * getCPtr. Results are returned as new POISearchResult wrappers created with ownership true, so
 * each one frees its own native result.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.ProcessObserver;

/**
 * The model for POI search. Search request and search results are stored here.
 *
 */
public class POISearchModel {
	private long jniCPtr;
	private boolean jniCMemOwn;
	
	/**
	 * Adopts an existing pointer; when jniCMemOwn is false, delete() never frees the native model.
	 */
	public POISearchModel(long jniCPtr, boolean jniCMemOwn) {
		this.jniCMemOwn = jniCMemOwn;
		this.jniCPtr = jniCPtr;
	}
	
	public static long getCPtr(POISearchModel obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}
	
	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}

	/**
	 * Synchronized and idempotent: ownership is cleared before the native delete, and the pointer
	 * is zeroed in both cases.
	 */
	public synchronized void delete() {
		if (jniCPtr != 0) {
			if (jniCMemOwn) {
				jniCMemOwn = false;
				POISearchModelJNI.deletePOISearchModel(jniCPtr);
			}
			jniCPtr = 0;
		}
	}

	public POISearchModel() {
		this(POISearchModelJNI.newPOISearchModel(), true);
	}

	/**
	 * limitArounSearch is passed through unchanged alongside the position pointer, which is 0 when
	 * around is null.
	 */
	public void search(String text, int searchFlags, Position around, int limitArounSearch, ProcessObserver obs) {
		POISearchModelJNI.search(jniCPtr, text, searchFlags, Position.getCPtr(around), limitArounSearch, ProcessObserver.getCPtr(obs));
	}

	public POISearchResult getResult(int i) {
		long cPtr = POISearchModelJNI.getResult(jniCPtr, i);
		// A 0 pointer from native code means no result at index i and becomes null.
		return (cPtr == 0) ? null : new POISearchResult(cPtr, true);
	}

	public boolean isEmpty() {
		// Any count of zero or below, including a negative one, is reported as empty.
		return count() <= 0;
	}

	public int count() {
		return POISearchModelJNI.count(jniCPtr);
	}

	public String getRequest() {
		return POISearchModelJNI.getRequest(jniCPtr);
	}

	public int getMaxSearchResults() {
		return POISearchModelJNI.getMaxSearchResults(jniCPtr);
	}

	public void setMaxSearchResults(int max) {
		POISearchModelJNI.setMaxSearchResults(jniCPtr, max);
	}

	public int getSelectedIndex() {
		return POISearchModelJNI.getSelectedIndex(jniCPtr);
	}

	public void setSelectedIndex(int i) {
		POISearchModelJNI.setSelectedIndex(jniCPtr, i);
	}

	public void deleteSearchResult() {
		POISearchModelJNI.deleteSearchResult(jniCPtr);
	}

}
