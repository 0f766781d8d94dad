/*
 * Wraps a native state machine held as a native pointer, using the same ownership-flag and delete
 * pattern as the other native wrappers, and translates between StateID values and native integer
 * ids.
 */
package com.garteren.navigation.segin;

public class StateController {
	private long jniCPtr;
	private boolean jniCMemOwn;
	public StateController(long ptr, boolean mem) {
	    jniCMemOwn = mem;
	    jniCPtr = ptr;
	}
    public static long getCPtr(StateController seg) {
        return (seg == null) ? 0 : seg.jniCPtr;
    }
    protected void finalize() throws Throwable {
      delete();
      super.finalize();
    }
    public synchronized void delete() {
      if(jniCPtr != 0)
      {
          if (jniCMemOwn) {
              jniCMemOwn = false;
              StateControllerJNI.deleteStateController(jniCPtr);
          }
          jniCPtr = 0;
      }
    }
	public boolean switchState(StateID newState) {
		return StateControllerJNI.switchState(jniCPtr, newState.getId());
	}
	public void reset() {
		StateControllerJNI.reset(jniCPtr);
	}
	public void goBack() {
		StateControllerJNI.goBack(jniCPtr);
	}
	/**
	 * Scans StateID.values() for a matching id; a native id that no constant carries returns
	 * StateInvalid.
	 */
	public StateID getCurrentState() {
		int stateID =  StateControllerJNI.getCurrentState(jniCPtr);
		int i = 0;
		for(i = 0; i < StateID.values().length; i++) {
			if(stateID == StateID.values()[i].getId()) {
				return StateID.values()[i];
			}
		}
		return StateID.StateInvalid;
	}
}
