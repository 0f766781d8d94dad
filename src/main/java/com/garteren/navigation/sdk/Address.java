package com.garteren.navigation.sdk;

/** Data structure containing fields for a complete address.
 */
public class Address extends NativeObject {
    /** Creates an instance of an empty address object.
     */
    public Address()
    {
    }

    /** Creates an instance of an address object with the specified properties.
     * @param cc
     *  Country code
     * @param town
     *  Name of the town
     * @param street
     *  Name of the street
     * @param hnr
     *  House number
     */
    public Address(String cc, String town, String street, String hnr)
    {
        // Each setter writes straight into the native object through jniCPtr, so the base
        // constructor must already have allocated it; the four fields are written in this order
        // and the postcode keeps its native default.
        setCc(cc);
        setTown(town);
        setStreet(street);
        setHnr(hnr);
    }

    /** Gets the country code of this address.
     *
     * @return
     *  Country code for this address.
     */
    public String getCc() {
        return getCc(jniCPtr);
    }

    /** Sets the country code of this address.
     *
     * @param value
     *  New country code of this address.
     */
    public void setCc(String value) {
        setCc(jniCPtr, value);
    }

    /** Gets the postcode of this address.
     *
     * @return
     *  Postcode of this address.
     */
    public String getPostcode() {
        return getPostcode(jniCPtr);
    }

    /** Sets the postcode of this address.
     *
     * @param value
     *  New postcode of this address.
     */
    public void setPostcode(String value) {
        setPostcode(jniCPtr, value);
    }

    /** Gets the name of the town in this address.
     *
     * @return
     *  Name of the town in this address.
     */
    public String getTown() {
        return getTown(jniCPtr);
    }

    /** Sets the name of the town in this address.
     *
     * @param value
     *  New name of the town in this address.
     */
    public void setTown(String value) {
        setTown(jniCPtr, value);
    }

    /** Gets the name of the street in this address.
     *
     * @return
     *  Name of the street in this address.
     */
    public String getStreet() {
        return getStreet(jniCPtr);
    }

    /** Sets the name of the street in this address.
     *
     * @param value
     *  New name of the street in this address.
     */
    public void setStreet(String value) {
        setStreet(jniCPtr, value);
    }

    /** Gets the house number in this address.
     *
     * @return
     *  House number in this address.
     */
    public String getHnr() {
        return getHnr(jniCPtr);
    }

    /** Sets the house number in this address.
     *
     * @param value
     *  New house number in this address.
     */
    public void setHnr(String value) {
        setHnr(jniCPtr, value);
    }

    @Override
    public String toString()
    {
        // Each part is read afresh from the native object, so the postcode appears here even
        // though the four-argument constructor never sets it; null parts print as "null".
        return getCc() + ", " +
         getPostcode() + ", " +
         getTown() + ", " +
         getStreet() + ", " +
         getHnr();
    }

    /** Internal constructor for JNI use.
     *
     * @param pointer
     *  Native pointer.
     *
     * @param ownerShip
     *  True if Java is responsible for freeing the native object.
     */
    public Address(long pointer, boolean ownerShip)
    {
        // Wraps an existing native address without allocating; when ownerShip is false the native
        // side keeps responsibility for freeing it.
        super(pointer, ownerShip);
    }

    @Override
    native long createInstance();
    static native long getNativeSize();
    @Override
    native void deleteInstance(long jniCPtr);
    /**
     * Accessors are static and take the pointer explicitly, so every instance method passes its
     * own jniCPtr.
     */
    private static native String getCc(long jniCPtr);
    private static native void setCc(long jniCPtr, String value);
    private static native String getPostcode(long jniCPtr);
    private static native void setPostcode(long jniCPtr, String value);
    private static native String getTown(long jniCPtr);
    private static native void setTown(long jniCPtr, String value);
    private static native String getStreet(long jniCPtr);
    private static native void setStreet(long jniCPtr, String value);
    private static native String getHnr(long jniCPtr);
    private static native void setHnr(long jniCPtr, String value);
}
