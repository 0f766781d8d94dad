/*
 * Forwards resume queries, resume and reset to a native object through its pointer.
 */
package com.garteren.navigation.segin;

public class CrashBootService {
  private long jniCPtr;
  private boolean jniCMemOwn;
  
  /**
   * Kept only on the Java side: no native call reads it, and it does not gate resumeNavigation or
   * reset.
   */
  private boolean enabled=false;

  public CrashBootService( long cPtr, boolean cMemoryOwn )
  {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(CrashBootService obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  public boolean isNavigationResumeable()
  {
    return CrashBootServiceJNI.isNavigationResumeable(jniCPtr);
  }


  public void resumeNavigation()
  {
    CrashBootServiceJNI.resumeNavigation(jniCPtr);
  }

  public void reset()
  {
    CrashBootServiceJNI.reset(jniCPtr);
  }
  
  public void enable() {
	  enabled = true;

  }

  public void disable() {
	  enabled = false;

  }

  public boolean isEnabled() {
	  return enabled;
  }
}
