/*
 * Wraps a native POI layer list through JNI. The object holds only a native pointer and an
 * ownership flag, and each query or update passes that pointer to a static POILayerModelJNI call,
 * addressing layers by index. The data-directory constructor creates and owns the native object,
 * delete() frees it at most once, and finalize() calls delete() as a fallback.
 */
package com.garteren.navigation.segin.models;

public class POILayerModel {
	private long jniCPtr;
	private boolean jniCMemOwn;

	public POILayerModel(String dataDir) {
		this(POILayerModelJNI.newPOILayerModel(dataDir), true);
	}

	/**
	 * Wraps an existing native pointer; when jniCMemOwn is false, delete() only forgets the
	 * pointer and never frees it.
	 */
	public POILayerModel(long jniCPtr, boolean jniCMemOwn) {
		this.jniCMemOwn = jniCMemOwn;
		this.jniCPtr = jniCPtr;
	}

	public static long getCPtr(POILayerModel obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}

	/**
	 * Synchronized so the finalizer and an explicit call cannot both free the object; the flag is
	 * cleared before the native delete, and the pointer is zeroed even when not owned.
	 */
	public synchronized void delete() {
		if (jniCPtr != 0) {
			if (jniCMemOwn) {
				jniCMemOwn = false;
				POILayerModelJNI.deletePOILayerModel(jniCPtr);
			}
			jniCPtr = 0;
		}
	}

	public int count() {
		return POILayerModelJNI.count(jniCPtr);
	}

	public void activatePoiLayer(int layerIndex, boolean activate) {
		POILayerModelJNI.activatePOILayer(jniCPtr, layerIndex, activate);
	}

	public int getSelected() {
		return POILayerModelJNI.getSelected(jniCPtr);
	}

	public void select(int layerIndex) {
		POILayerModelJNI.select(jniCPtr, layerIndex);
	}

	public String getPoiLayer(int layerIndex) {
		return POILayerModelJNI.getPOILayer(jniCPtr, layerIndex);
	}

	public String getPoiLayerImage(int layerIndex) {
		return POILayerModelJNI.getPOILayerImage(jniCPtr, layerIndex);
	}

}
