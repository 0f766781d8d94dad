package com.garteren.navigation.sdk;

/**
 * Base class to handle the native objects of this library. It holds only a pointer to the native
 * data.
 */
public abstract class NativeObject extends SDKLoader {
  protected long jniCPtr = 0;
  protected boolean jniCMemOwn;
  public NativeObject parent;

  abstract long createInstance();

  abstract void deleteInstance(long jniCPtr);

  /**
   * Creates a new NativeObject and the memory is owned by this object.
   */
  NativeObject() {
    // The base constructor calls the subclass createInstance before subclass fields are
    // initialized.
    jniCPtr = createInstance();
    jniCMemOwn = true;
  }

  /**
   * Wraps an existing native pointer that belongs to the given parent object. The memory is not
   * owned by this object.
   */
  NativeObject(long pointerToCpp, NativeObject usedInkObject) {
    jniCMemOwn = false;
    jniCPtr = pointerToCpp;
    // Holding the owner keeps it reachable, so its native memory is not finalized while this
    // borrowed pointer is in use.
    parent = usedInkObject;
  }

  /**
   * Creates a new NativeObject from an existing native pointer. You
   * can set who owns the memory and the pointer can be deleted later.
   */
  NativeObject(long pointerToCpp, boolean jniCMemOwn) {
    this.jniCMemOwn = jniCMemOwn;
    jniCPtr = pointerToCpp;
  }

  public static long getCPtr(NativeObject obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @Override
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Idempotent: the flag is cleared before deleting and the pointer zeroed, so a later call or
   * finalize never frees twice; borrowed pointers are dropped, not freed.
   */
  public synchronized void delete() {
    if (jniCPtr != 0) {
      if (jniCMemOwn) {
        jniCMemOwn = false;
        deleteInstance(jniCPtr);
      }
      jniCPtr = 0;
    }
  }
}
