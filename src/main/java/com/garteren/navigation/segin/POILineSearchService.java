package com.garteren.navigation.segin;

/**
 * The Class POILineSearchService.
 *
 * The map layer is a configuration of map properties which are processed in several engine sequences.
 * A map layer result is composed of several line objects. Each result can be reached by the specific layer ID.
 *
 */
public class POILineSearchService{ 
	private long jniCPtr;
	private boolean jniCMemOwn;
	
	public POILineSearchService(long cPtr, boolean cMemoryOwn) {
	    this.jniCMemOwn = cMemoryOwn;
	    this.jniCPtr = cPtr;
	}
		
	public static long getCPtr(POILineSearchService obj) {
	    return (obj == null) ? 0 : obj.jniCPtr;
	}

	/**
	 * The native object is freed on finalization only if this wrapper owns it.
	 */
	@Override
	protected void finalize() throws Throwable {
	  delete();
	  super.finalize();
	}

	/**
	 * Synchronized and idempotent: the pointer is zeroed, so a second call or a later finalize
	 * does nothing. A non-owning wrapper clears only its pointer.
	 */
	public synchronized void delete() {
	    if (jniCPtr != 0) {
	      if (jniCMemOwn) {
	        jniCMemOwn = false;
	        POILineSearchServiceJNI.deletePOILineSearchService(jniCPtr);
	      }
	      jniCPtr = 0;
	    }
	}
	
	

	/**
	 * Activates the map layer based on a unique name.
	 * @param pLayerName String which is represents the a layer name string, which is defined in MapLayerDefinitions
	 * @param lodBegin detail of POI (0=very high, 7=very low)
	 * @param lodEnd detail of POI
	 */
	public void activate(String pLayerName, int lodBegin, int lodEnd){
		POILineSearchServiceJNI.activate(this.jniCPtr, pLayerName, lodBegin, lodEnd);
	}
	
	/**
	 * Deactivates the map layer based on a unique name.
	 * @param pLayerName String which is represents the a layer name string, which is defined in MapLayerDefinitions
	 */
	public void deactivate(String pLayerName){
		POILineSearchServiceJNI.deactivate(this.jniCPtr, pLayerName);
	}
	
	
	
	
	/**
	 * Activates the map layer based on a unique name.
	 * @param pLayerName enum which is represents the a layer name string, which is defined in MapLayerDefinitions
	 * @param lodBegin detail of POI (0=very high, 7=very low)
	 * @param lodEnd detail of POI
	 */
	public void activate(int pLayerName, int lodBegin, int lodEnd){
		// The int overload uses the separate native activateId entry point, not activate.
		POILineSearchServiceJNI.activateId(this.jniCPtr, pLayerName, lodBegin, lodEnd);
	}
	
	/**
	 * Deactivates the map layer based on a unique enum name.
	 * @param pLayerName enum which is represents the a layer name string, which is defined in MapLayerDefinitions
	 */
	public void deactivate(int pLayerName){
		POILineSearchServiceJNI.deactivateId(this.jniCPtr, pLayerName);
	}
	
	/**
	 * Sets the active filter definitions.
	 * @param pInternalID Each filter which is defined in xml-definition file has got a unique id which can be used for activation.
	 */
	public void setActiveFilterId(int pInternalID){
		POILineSearchServiceJNI.setActiveFilterId(this.jniCPtr, pInternalID);
	}
	
	/**
	 * Update can only called from within the application, if aUpdateStartedExternal is set to true.
	 * Otherwise an error is returned by the service.
	 * Update perform a calculation for each activated map layer. To consider changes auf activated map layers, update has to be called before.
	 * @param aUpdateStartedExternal set to true, if the application controls the update routine. If true, an feedback is expected about finishing the update (setUpdateFinished), otherwise the engine calls the feedback.
	 */
	public void update(boolean aUpdateStartedExternal){
		POILineSearchServiceJNI.update(this.jniCPtr, aUpdateStartedExternal);
	}
	
	/**
	 * Gets the lineobject ID based on the requested layerName.
	 * @param layerName name of the requested layer results
	 * @return unique ID beginning from 0 to n results
	 */
	public int getLayerID(String layerName){
		return POILineSearchServiceJNI.getLayerID(this.jniCPtr, layerName);
	}
	
	/**
	 * Resets the map layer line search service. All calculated object data will be deleted.
	 */
	public void reset(){
		POILineSearchServiceJNI.reset(this.jniCPtr);
	}
}
