/*
 * Wraps a native geocoder: search runs a query built from several search strings with an optional
 * progress observer, and getPositionResult and getAddressResult then read the result, returning
 * null when native code returns a zero pointer.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.Address;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.ProcessObserver;

public class GeoCodeModel {
    protected long jniCPtr;
	protected boolean jniCMemOwn;
	
	public GeoCodeModel(long ptr, boolean memOwn) {
		jniCMemOwn = memOwn;
		jniCPtr = ptr;
	}
	public static long getCPtr(GeoCodeModel pObj){
		return (pObj == null) ? 0 : pObj.jniCPtr;
	}
	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}
	public synchronized void delete(){
		if(jniCPtr != 0) {
			if(jniCMemOwn) {
				jniCMemOwn = false;
				
				GeoCodeModelJNI.deleteGeoCodeModel(jniCPtr);
			}
			jniCPtr = 0;
		}
	}
	
	public GeoCodeModel() {
		this(GeoCodeModelJNI.newGeoCodeModel(), true);
	}
    public void search(String id, boolean exactSearch, String cbSearchString, String maddRelSearchString, String maddAbsSearchString, String maddHouseSearchString, ProcessObserver pProcessObserver) {
        // The id is upper-cased first, so native code receives it in upper case whatever the
        // caller passes.
        GeoCodeModelJNI.search(jniCPtr, id.toUpperCase(), exactSearch, cbSearchString, maddRelSearchString, maddAbsSearchString, maddHouseSearchString, ProcessObserver.getCPtr(pProcessObserver));
    }

	public Position getPositionResult() {
		// The wrapper is created with memOwn true, unlike the non-owning wrappers elsewhere, and
		// each call makes a new wrapper.
		long pos = GeoCodeModelJNI.getPositionResult(jniCPtr);
		if(pos == 0)
			return null;
		else
			return new Position(pos, true);
	}
	public Address getAddressResult() {
		long adr = GeoCodeModelJNI.getAddressResult(jniCPtr);
		if(adr == 0)
			return null;
		else
			return new Address(adr, true);
	}
}
