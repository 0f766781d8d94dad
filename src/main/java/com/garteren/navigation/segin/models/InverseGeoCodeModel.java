/*
 * Wraps a native inverse geocoder: search sends a Position and an optional progress observer, then
 * getPositionResult and getAddressResult wrap the native results, returning null for a zero
 * pointer.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.Address;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.ProcessObserver;

public class InverseGeoCodeModel {
    protected long jniCPtr;
	protected boolean jniCMemOwn;
	
	public InverseGeoCodeModel(long ptr, boolean memOwn) {
		jniCMemOwn = memOwn;
		jniCPtr = ptr;
	}
	public static long getCPtr(InverseGeoCodeModel pObj){
		return (pObj == null) ? 0 : pObj.jniCPtr;
	}
	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}
	/**
	 * Clearing the flag first and then zeroing the pointer mean finalize or a second delete cannot
	 * free the native object again.
	 */
	public synchronized void delete(){
		if(jniCPtr != 0) {
			if(jniCMemOwn) {
				jniCMemOwn = false;
				
				InverseGeoCodeModelJNI.deleteInverseGeoCodeModel(jniCPtr);
			}
			jniCPtr = 0;
		}
	}
	
	public InverseGeoCodeModel() {
		this(InverseGeoCodeModelJNI.newInverseGeoCodeModel(), true);
	}
	public void search(Position pos, ProcessObserver pProcessObserver) {
		InverseGeoCodeModelJNI.search(jniCPtr, Position.getCPtr(pos), ProcessObserver.getCPtr(pProcessObserver));
	}

	public Position getPositionResult() {
		// The wrapper is created with memOwn true, and a new one is made on every call.
		long pos = InverseGeoCodeModelJNI.getPositionResult(jniCPtr);
		if(pos == 0)
			return null;
		else
			return new Position(pos, true);
	}
	public Address getAddressResult() {
		long adr = InverseGeoCodeModelJNI.getAddressResult(jniCPtr);
		if(adr == 0)
			return null;
		else
			return new Address(adr, true);
	}
}
