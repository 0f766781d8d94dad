/*
 * Wraps a native locale object held as a native pointer, forwarding each getter to SeginLocaleJNI
 * with that pointer. The String constructor creates the native object and owns it, while the
 * pointer constructor owns it only when its flag is true.
 */
package com.garteren.navigation.segin;

public class SeginLocale {
	private long jniCPtr;
	private boolean jniCMemOwn;
	public SeginLocale(long ptr, boolean mem) {
	    jniCMemOwn = mem;
	    jniCPtr = ptr;
	}
  public static long getCPtr(SeginLocale seg) {
      return (seg == null) ? 0 : seg.jniCPtr;
  }
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }
  /**
   * Frees the native object only when this wrapper owns it, then zeroes the pointer so later
   * calls, including the one from finalize, do nothing.
   */
  public synchronized void delete() {
    if(jniCPtr != 0)
    {
        if (jniCMemOwn) {
            jniCMemOwn = false;
            SeginLocaleJNI.deleteSeginLocale(jniCPtr);
        }
        jniCPtr = 0;
    }
  }
  public SeginLocale(String isoCode, LocaleStringType typeName) {
    this(SeginLocaleJNI.newSeginLocale(isoCode, LocaleStringType.getIntFromType(typeName)), true);
  }
  public String getNative() {
	return SeginLocaleJNI.getNative(this.jniCPtr);
  }
  public int getPTVNumerical() {
	return SeginLocaleJNI.getPTVNumerical(this.jniCPtr);
  }
  public String getPTVAlpha() {
	return SeginLocaleJNI.getPTVAlpha(this.jniCPtr);
  }
  public String getIso3166a2() {
	return SeginLocaleJNI.getIso3166a2(this.jniCPtr);
  }
  public String getIso3166a3() {
	return SeginLocaleJNI.getIso3166a3(this.jniCPtr);
  }
}
