/*
 * Wraps a native map service handle and forwards each map operation to a static MapServiceJNI
 * call, passing this handle and the handles of any position or trace arguments. The object may own
 * its native memory. delete frees that memory at most once and zeroes the handle, and finalization
 * calls delete as a fallback. The map information getters wrap newly returned native objects as
 * owned, or return null for a zero pointer.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.sdk.GlobalMapInformation;
import com.garteren.navigation.sdk.MapInformation;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.Trace;
import com.garteren.navigation.segin.exception.NoMapException;

public class MapService {

	/**
	 * Constructor
	 */
	public MapService(long jni, boolean owner) { 
		jniCPtr = jni;
		jniCMemOwn = owner;
    	}
    
    
	/**
	 * Get the JNI Handle to this object
	 */
	public static long getCPtr(MapService service) { 
		return (service == null) ? 0 : service.jniCPtr; 
    	}
    
	private long jniCPtr;	
	
    	private boolean jniCMemOwn;
    	
	public void initialize() throws NoMapException{
		MapServiceJNI.initialize(jniCPtr);
	}
	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}
	
	/**
	 * Synchronized so that concurrent delete calls and the finalizer cannot free the native object
	 * twice. Ownership is cleared before the native delete, and a handle that is not owned is only
	 * zeroed. After this call, the other methods pass 0 to native code.
	 */
	public synchronized void delete() {
		if (jniCPtr != 0) {
			if (jniCMemOwn) {
				jniCMemOwn = false;
				MapServiceJNI.deleteMapService(jniCPtr);
			}
			jniCPtr = 0;
		}
    }
    
    
	public void restoreMap(int mapNr) {
		MapServiceJNI.restoreMap(jniCPtr, mapNr);
    }

	public void saveMap(int mapNr) {
		MapServiceJNI.saveMap(jniCPtr, mapNr);
	}
	
	public String getMapCopyRight(){
		return MapServiceJNI.getMapCopyRight(jniCPtr);
	}
	
	public void changeMapByPosition(Position pos) throws NoMapException{
		MapServiceJNI.changeMapByPosition(jniCPtr, Position.getCPtr(pos));
	}
    
	public boolean isPositionInCurrentMap(Position pos){
		return MapServiceJNI.isPositionInCurrentMap(jniCPtr, Position.getCPtr(pos));
	}
	
	public boolean isPositionInAnyMap(Position pos){
		return MapServiceJNI.isPositionInAnyMap(jniCPtr, Position.getCPtr(pos));
	}

  public MapInformation getMapInfoOfCurentMap () {
        long cPtr = MapServiceJNI.getMapInfoOfCurentMap(jniCPtr);
        if(cPtr == 0) return null;
        
        return new MapInformation(cPtr, true);
  }
  
  public GlobalMapInformation getGlobalMapInfo () {
        long cPtr = MapServiceJNI.getGlobalMapInfo(jniCPtr);
        if(cPtr == 0) return null;
        
        return new GlobalMapInformation(cPtr, true);
  }

  public boolean checkGPSPositionInCorridor(Position pos, Trace trace, int range) {
      return MapServiceJNI.checkPointInCorridor(jniCPtr, Trace.getCPtr(trace), Position.getCPtr(pos), range);
  }
}
