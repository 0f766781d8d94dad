/*
 * Wraps a native key/value record with a value type, duration and priority, each field read and
 * written through KeyValueJNI. The no-argument constructor allocates and owns the native record,
 * and the field constructor fills that record through the setters. A wrapper made from an existing
 * pointer owns it only when told to.
 */
package com.garteren.navigation.segin;

public class KeyValue {
    private long jniCPtr;
    private boolean jniCMemOwn;

  public KeyValue(long cPtr, boolean cMemoryOwn) {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(KeyValue obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @Override
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Clears ownership before the native delete and then zeroes the pointer, so repeated calls and a
   * later finalize free the record at most once; after that, getters and setters pass pointer 0.
   */
  public synchronized void delete() {
    if(jniCPtr != 0) {
      if(jniCMemOwn) {
        jniCMemOwn = false;
        KeyValueJNI.deleteKeyValue(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  public KeyValue() {
    this(KeyValueJNI.newKeyValue(), true);
  }

  /**
   * this() must run first so the setters write into a newly allocated record.
   */
  public KeyValue(String key, String value, int valueType, int duration, int priority) {
    this();
    setKey(key);
    setValue(value);
    setValueType(valueType);
    setDuration(duration);
    setPriority(priority);
  }

  public String getKey() {
    return KeyValueJNI.getKey(jniCPtr);
  }

  public void setKey(String key) {
    KeyValueJNI.setKey(jniCPtr, key);
  }

  public String getValue() {
    return KeyValueJNI.getValue(jniCPtr);
  }

  public void setValue(String value) {
    KeyValueJNI.setValue(jniCPtr, value);
  }

  public int getValueType() {
    return KeyValueJNI.getValueType(jniCPtr);
  }

  public void setValueType(int valueType) {
    KeyValueJNI.setValueType(jniCPtr, valueType);
  }

  public int getDuration() {
    return KeyValueJNI.getDuration(jniCPtr);
  }

  public void setDuration(int duration) {
    KeyValueJNI.setDuration(jniCPtr, duration);
  }

  public int getPriority() {
    return KeyValueJNI.getPriority(jniCPtr);
  }

  public void setPriority(int priority) {
    KeyValueJNI.setPriority(jniCPtr, priority);
  }

}
