/*
 * Presents a native array of native elements as a Java Iterable, reading and writing element
 * pointers through JNI and caching one Java wrapper per index in wrapperList. The element class
 * must declare a static getNativeSize method and a constructor taking (long, NativeObject). get
 * builds each wrapper reflectively with this array passed as owner. set writes a pointer into the
 * native slot and drops that slot's cached wrapper.
 */
package com.garteren.navigation.sdk;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Iterator;

public class NativeArray<T extends NativeObject> extends NativeObject implements Iterable<T> {

  @Override
  public Iterator<T> iterator() {

    return new Iterator<T>() {

      private int index = 0;

      public boolean hasNext() {
        // The size is read from native code on every call, not cached.
        return index < size();
      }

      public T next() {
        return get(index++);
      }

      public void remove() {

        throw new UnsupportedOperationException();
      }
    };
  }

  @SuppressWarnings("unchecked")
  public T get(int index) {
    if (index >= size()) {
      throw new IndexOutOfBoundsException();
    }

    long cPtr = getJNI(jniCPtr, index);

    // A slot holding a zero pointer is reported as out of range. For example, a slot set with a
    // null value fails here.
    if (cPtr == 0) {
      throw new IndexOutOfBoundsException();
    }

    // Returning the cached wrapper keeps repeated get calls on one index returning the same
    // object.
    if (getWrapper(index) != null) {
      return getWrapper(index);
    }

    T baseObject = null;
    try {
      baseObject = (T) tClass.getConstructor(long.class, NativeObject.class).newInstance(cPtr, this);

    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    wrapperList[index] = baseObject;
    return baseObject;
  }

  public T set(int index, T value) {
    if (index >= size()) {
      throw new IndexOutOfBoundsException();
    }

    // getCPtr maps a null value to 0, which makes the get call below throw.
    long eptr = NativeObject.getCPtr(value);
    setJNI(jniCPtr, index, eptr);
    // The cache is cleared first, so get builds a wrapper for the new pointer instead of returning
    // the old one.
    wrapperList[index] = null;

    // Returns a wrapper built for the element now in the native slot.
    return get(index);
  }

  public int size() {
    return sizeJNI(jniCPtr);
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public boolean contains(Object o) {
    for (T e : this) {
      if (e.equals(o)) return true;
    }

    return false;
  }

  private T getWrapper(int index) {
    return wrapperList[index];
  }

  private final Class<T> tClass;
  private T wrapperList[];

  native static long getNativeSize();

  native long createInstance(int nviewportCount, long nSubSize);

  private native static long getJNI(long thiz, int index);

  private native static void setJNI(long thiz, int index, long value);

  private native static int sizeJNI(long thiz);

  public NativeArray(int nviewportCount, Class<T> cls) {
    super(0, true);
    tClass = cls;
    long nSubSize = 0;
    try {
      // getDeclaredMethod finds only a method declared on cls itself. Any lookup or invocation
      // failure becomes a RuntimeException.
      Method method = cls.getDeclaredMethod("getNativeSize");
      method.setAccessible(true);
      nSubSize = (Long) method.invoke(null);
    } catch (Exception e) {
      throw new RuntimeException("getNativeSize not implemented in " + cls.getName());
    }

    jniCPtr = createInstance(nviewportCount, nSubSize);
    // The cache length is fixed to the native size right after creation.
    wrapperList = (T[]) Array.newInstance(cls, size());
  }

  public String toString() {
    String result = "Size: " + size() + ",  ";

    for (T item : this) {
      result += item.toString() + ", ";
    }

    return result;
  }

  /**
   * Creates a new NativeArray from an existing native pointer.
   * You can set who owns the memory and the pointer can be deleted later.
   */
  public NativeArray(long pointerToCpp, boolean jniCMemOwn, Class<T> cls) {
    super(pointerToCpp, jniCMemOwn);
    tClass = cls;
    wrapperList = (T[]) Array.newInstance(cls, size());
  }

  public NativeArray(long pointerToCpp, NativeObject owner, Class<T> cls) {
    // This array does not own the native memory and keeps owner as its parent.
    super(pointerToCpp, owner);
    tClass = cls;
    wrapperList = (T[]) Array.newInstance(cls, size());
  }

  native void deleteInstance(long jniCPtr);

  @Override // just override the implementation, it will be never called from here
  long createInstance() {
    return createInstance(0, 0l);
  }
}
