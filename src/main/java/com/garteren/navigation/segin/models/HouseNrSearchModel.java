/*
 * SearchModel subclass backed by its own native type: search passes the query text with the street
 * and location results already chosen, and writeSelection passes the selection together with those
 * same two results back to native code.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.ProcessObserver;

public class HouseNrSearchModel extends SearchModel {
    public HouseNrSearchModel(long ptr, boolean memOwn) {
		super(ptr, memOwn);
		
	}
	public static long getCPtr(HouseNrSearchModel pObj){
		return (pObj == null) ? 0 : pObj.jniCPtr;
	}
	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}
	@Override
	public synchronized void delete(){
		if(jniCPtr != 0) {
			if(jniCMemOwn) {
				jniCMemOwn = false;
				HouseNrSearchModelJNI.deleteHouseNrSearchModel(jniCPtr);
			}
			jniCPtr = 0;
		}
	}
	/**
	 * Creates a new native object and owns it.
	 */
	public HouseNrSearchModel() {
		this(HouseNrSearchModelJNI.newHouseNrSearchModel(), true);
	}
	
    public void search(String abc, SearchResult streetName, SearchResult locationName, ProcessObserver pProcessObserver) {
        HouseNrSearchModelJNI.search(jniCPtr, abc, SearchResult.getCPtr(streetName), SearchResult.getCPtr(locationName), ProcessObserver.getCPtr(pProcessObserver));
    }
    public void writeSelection(SearchResult selection, SearchResult streetResult, SearchResult locationResult) {
		HouseNrSearchModelJNI.writeSelection(jniCPtr, SearchResult.getCPtr(selection),
				SearchResult.getCPtr(streetResult),
				SearchResult.getCPtr(locationResult));
	}
}
