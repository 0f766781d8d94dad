/*
 * Holds one geocoding outcome: the matched Address and Position, an error code and the native
 * result index. destroy frees the native result by that index and drops both references, after
 * which the getters return null and toString prints null for them.
 */
package com.garteren.navigation.sdk;

public class GeoCodeResult extends ErrorResultHandler {

    private Address resultAddress;
    private Position resultPosition;
    private long index;

    public GeoCodeResult(Address address, Position position, int error, long index){
        super(error);

        this.resultAddress = address;
        this.resultPosition = position;
        this.index = index;
    }

    public Address getAddress() {
        return resultAddress;
    }
    public Position getPosition() {
        return resultPosition;
    }

    public void destroy() throws NavigationException {
        NavigationSDK.destroyGeoCodeResult(index);
        resultAddress = null;
        resultPosition = null;
    }

    @Override
    public String toString() {
        return "Error: " + getError()
                + ", Address: " + getAddress()
                + ", Position: " + getPosition();
    }

}
