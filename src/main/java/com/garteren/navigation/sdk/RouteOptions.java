/*
 * Holds route calculation settings in a native structure and exposes each one as a getter and
 * setter that forward jniCPtr to a static native accessor. Nothing is cached in Java, so every
 * read reflects the current native value. Most settings pass int, short, boolean or short[] values
 * through unchanged, with no Java-side range or null checks. The vehicle and calculation type are
 * stored natively as int ids and turned into enum constants on read. Ids that match no constant
 * map to an error constant, which the setters refuse to write.
 */
package com.garteren.navigation.sdk;

public class RouteOptions extends NativeObject {
    public RouteOptions() { }

    /**
     * Toll factor is a plain int handed to native unchanged, and Java applies no bounds, so
     * negative or very large values reach native as given.
     */
    public int getTollFactor() {
        return getTollFactor(jniCPtr);
    }

    public void setTollFactor(int value) {
        setTollFactor(jniCPtr, value);
    }

    /**
     * Reads the general toll-layer flag. The setter beside it writes the truck toll-layer flag,
     * and the setter matching this getter is setUseTollLayer further down.
     */
    public boolean getUseTollLayer() {
        return getUseTollLayer(jniCPtr);
    }

    public void setUseTruckTollLayer(boolean value) {
        setUseTruckTollLayer(jniCPtr, value);
    }

    /**
     * Truck toll factor and flag use their own native accessors, separate from the general toll
     * factor and flag, so setting one pair leaves the other unchanged.
     */
    public int getTruckTollFactor() {
        return getTruckTollFactor(jniCPtr);
    }

    public void setTruckTollFactor(int value) {
        setTruckTollFactor(jniCPtr, value);
    }

    /**
     * Reads the truck toll-layer flag written by setUseTruckTollLayer above.
     */
    public boolean getUseTruckTollLayer() {
        return getUseTruckTollLayer(jniCPtr);
    }

    public void setUseTollLayer(boolean value) {
        setUseTollLayer(jniCPtr, value);
    }

    /**
     * Class of dangerous goods travels as a 16-bit short, so a caller holding an int must cast it,
     * which keeps only the low 16 bits.
     */
    public short getClassOfDangerousGoods() {
        return getClassOfDangerousGoods(jniCPtr);
    }

    public void setClassOfDangerousGoods(short value) {
        setClassOfDangerousGoods(jniCPtr, value);
    }

    public boolean getUseRRTLayers() {
        return getUseRRTLayers(jniCPtr);
    }

    public void setUseRRTLayers(boolean value) {
        setUseRRTLayers(jniCPtr, value);
    }

    /**
     * ForceMRRouting and NiceTransit are single booleans read and written straight through native,
     * with no Java state.
     */
    public boolean getForceMRRouting() {
        return getForceMRRouting(jniCPtr);
    }

    public void setForceMRRouting(boolean value) {
        setForceMRRouting(jniCPtr, value);
    }

    public boolean getNiceTransit() {
        return getNiceTransit(jniCPtr);
    }

    public void setNiceTransit(boolean value) {
        setNiceTransit(jniCPtr, value);
    }

    /**
     * The lorry flag and the restriction-violation flag below are independent booleans, and
     * setting one does not change the other in Java.
     */
    public boolean getLorry() {
        return getLorry(jniCPtr);
    }

    public void setLorry(boolean value) {
        setLorry(jniCPtr, value);
    }

    public boolean getViolateLorryRescrictions() {
        return getViolateLorryRescrictions(jniCPtr);
    }

    public void setViolateLorryRescrictions(boolean value) {
        setViolateLorryRescrictions(jniCPtr, value);
    }

    /**
     * PremisesRouting is a single boolean forwarded straight to native.
     */
    public boolean getPremisesRouting() {
        return getPremisesRouting(jniCPtr);
    }

    public void setPremisesRouting(boolean value) {
        setPremisesRouting(jniCPtr, value);
    }

    /**
     * Pedestrian routing is set separately for the destination end and for the start end.
     */
    public boolean getPedestrianRoutingToDestination() {
        return getPedestrianRoutingToDestination(jniCPtr);
    }

    public void setPedestrianRoutingToDestination(boolean value) {
        setPedestrianRoutingToDestination(jniCPtr, value);
    }

    public boolean getPedestrianRoutingFromStart() {
        return getPedestrianRoutingFromStart(jniCPtr);
    }

    public void setPedestrianRoutingFromStart(boolean value) {
        setPedestrianRoutingFromStart(jniCPtr, value);
    }

    /**
     * The avoid options come in start and destination pairs for pedestrian zones, tunnels,
     * motorways and ferries. Each of these eight flags has its own native accessor and is set
     * independently.
     */
    public boolean getAvoidPedestrianZoneOnDestination() {
        return getAvoidPedestrianZoneOnDestination(jniCPtr);
    }

    public void setAvoidPedestrianZoneOnDestination(boolean value) {
        setAvoidPedestrianZoneOnDestination(jniCPtr, value);
    }

    public boolean getAvoidPedestrianZoneOnStart() {
        return getAvoidPedestrianZoneOnStart(jniCPtr);
    }

    public void setAvoidPedestrianZoneOnStart(boolean value) {
        setAvoidPedestrianZoneOnStart(jniCPtr, value);
    }

    public boolean getAvoidTunnelOnDestination() {
        return getAvoidTunnelOnDestination(jniCPtr);
    }

    public void setAvoidTunnelOnDestination(boolean value) {
        setAvoidTunnelOnDestination(jniCPtr, value);
    }

    public boolean getAvoidTunnelOnStart() {
        return getAvoidTunnelOnStart(jniCPtr);
    }

    public void setAvoidTunnelOnStart(boolean value) {
        setAvoidTunnelOnStart(jniCPtr, value);
    }

    public boolean getAvoidMotorwayOnDestination() {
        return getAvoidMotorwayOnDestination(jniCPtr);
    }

    public void setAvoidMotorwayOnDestination(boolean value) {
        setAvoidMotorwayOnDestination(jniCPtr, value);
    }

    public boolean getAvoidMotorwayOnStart() {
        return getAvoidMotorwayOnStart(jniCPtr);
    }

    public void setAvoidMotorwayOnStart(boolean value) {
        setAvoidMotorwayOnStart(jniCPtr, value);
    }

    public boolean getAvoidFerryOnDestination() {
        return getAvoidFerryOnDestination(jniCPtr);
    }

    public void setAvoidFerryOnDestination(boolean value) {
        setAvoidFerryOnDestination(jniCPtr, value);
    }

    public boolean getAvoidFerryOnStart() {
        return getAvoidFerryOnStart(jniCPtr);
    }

    public void setAvoidFerryOnStart(boolean value) {
        setAvoidFerryOnStart(jniCPtr, value);
    }

    /**
     * Match distances for destination and start are separate ints passed through without any
     * checks.
     */
    public int getMatchDistDestination() {
        return getMatchDistDestination(jniCPtr);
    }

    public void setMatchDistDestination(int value) {
        setMatchDistDestination(jniCPtr, value);
    }

    public int getMatchDistStart() {
        return getMatchDistStart(jniCPtr);
    }

    public void setMatchDistStart(int value) {
        setMatchDistStart(jniCPtr, value);
    }

    /**
     * Compares the native id with each RoutingVehicleType constant in declaration order and
     * returns the first one that matches. If native holds the id of a listed constant, that
     * constant comes back, and an id that no constant carries yields ERROR.
     */
    public RoutingVehicleType getRoutingVehicle() {
        for (int i = 0; i < RoutingVehicleType.values().length; i++) {
            // The native getter is called again on each pass rather than once before the loop.
            if (getRoutingVehicle((jniCPtr)) ==
                    RoutingVehicleType.values()[i].getId()) {
                return RoutingVehicleType.values()[i];
            }
        }

        return RoutingVehicleType.ERROR;
    }

    /**
     * ERROR is dropped without any native call, leaving the stored value as it was. A null value
     * passes the check and then throws NullPointerException on getId().
     */
    public void setRoutingVehicle(RoutingVehicleType value) {
        if( value != RoutingVehicleType.ERROR )
            setRoutingVehicle(jniCPtr, value.getId());
    }

    /**
     * U-turn malus and the alternative-route malus below are plain ints forwarded without range
     * checks.
     */
    public int getUTurnMalus() {
        return getUTurnMalus(jniCPtr);
    }

    public void setUTurnMalus(int value) {
        setUTurnMalus(jniCPtr, value);
    }

    /**
     * Both speed tables move as whole short arrays, and Java checks neither their length nor null
     * before the native call.
     */
    public short[] getSpeedTable_RouteList() {
        return getSpeedTable_RouteList(jniCPtr);
    }

    public void setSpeedTable_RouteList(short[] value) {
        setSpeedTable_RouteList(jniCPtr, value);
    }

    public short[] getSpeedTable_Calc() {
        return getSpeedTable_Calc(jniCPtr);
    }

    public void setSpeedTable_Calc(short[] value) {
        setSpeedTable_Calc(jniCPtr, value);
    }

    /**
     * These two flags use accessors of their own, separate from the start and destination avoid
     * flags above, so each must be set on its own.
     */
    public boolean getRouteWithoutFerry() {
        return getRouteWithoutFerry(jniCPtr);
    }

    public void setRouteWithoutFerry(boolean value) {
        setRouteWithoutFerry(jniCPtr, value);
    }

    public boolean getRouteWithoutAutoroute() {
        return getRouteWithoutAutoroute(jniCPtr);
    }

    public void setRouteWithoutAutoroute(boolean value) {
        setRouteWithoutAutoroute(jniCPtr, value);
    }

    public int getAltRouteMalus() {
        return getAltRouteMalus(jniCPtr);
    }

    public void setAltRouteMalus(int value) {
        setAltRouteMalus(jniCPtr, value);
    }

    /**
     * AltRoute is stored as an int rather than a boolean and is forwarded unchanged.
     */
    public int getAltRoute() {
        return getAltRoute(jniCPtr);
    }

    public void setAltRoute(int value) {
        setAltRoute(jniCPtr, value);
    }

    /**
     * Time factor is forwarded unchanged as an int.
     */
    public int getTimeFactor() {
        return getTimeFactor(jniCPtr);
    }

    public void setTimeFactor(int value) {
        setTimeFactor(jniCPtr, value);
    }

    /**
     * Works the same way as getRoutingVehicle: the native id is matched against each
     * RouteCalculationType constant, and an unmatched id returns Error.
     */
    public RouteCalculationType getRouteCalculationType() {
        for (int i = 0; i < RouteCalculationType.values().length; i++) {
            if (getRouteCalculationType((jniCPtr)) ==
                    RouteCalculationType.values()[i].getId()) {
                return RouteCalculationType.values()[i];
            }
        }

        return RouteCalculationType.Error;
    }

    /**
     * Error is ignored without a native call, and null throws NullPointerException on getId().
     */
    public void setRouteCalculationType(RouteCalculationType value) {
        if( value != RouteCalculationType.Error )
            setRouteCalculationType(jniCPtr, value.getId());
    }

    /**
     * Passes an existing native pointer and owned flag straight to the superclass.
     */
    public RouteOptions(long cPtr, boolean owned) {
        super(cPtr, owned);
    }

    /**
     * Returns the native structure size. It is package-private, so only classes in this package
     * can call it.
     */
    static native long getNativeSize();

    /**
     * Each private static native method below takes the raw pointer as its first argument, and the
     * public instance methods above supply jniCPtr for it.
     */
    private static native int getTollFactor(long cPtr);

    private static native void setTollFactor(long cPtr, int value);

    private static native boolean getUseTollLayer(long cPtr);

    private static native void setUseTruckTollLayer(long cPtr, boolean value);

    private static native int getTruckTollFactor(long cPtr);

    private static native void setTruckTollFactor(long cPtr, int value);

    private static native boolean getUseTruckTollLayer(long cPtr);

    private static native void setUseTollLayer(long cPtr, boolean value);

    private static native short getClassOfDangerousGoods(long cPtr);

    private static native void setClassOfDangerousGoods(long cPtr, short value);

    private static native boolean getUseRRTLayers(long cPtr);

    private static native void setUseRRTLayers(long cPtr, boolean value);

    private static native boolean getForceMRRouting(long cPtr);

    private static native void setForceMRRouting(long cPtr, boolean value);

    private static native boolean getNiceTransit(long cPtr);

    private static native void setNiceTransit(long cPtr, boolean value);

    private static native boolean getLorry(long cPtr);

    private static native void setLorry(long cPtr, boolean value);

    private static native boolean getViolateLorryRescrictions(long cPtr);

    private static native void setViolateLorryRescrictions(
            long cPtr, boolean value);

    private static native boolean getPremisesRouting(long cPtr);

    private static native void setPremisesRouting(long cPtr, boolean value);

    private static native boolean getPedestrianRoutingToDestination(long cPtr);

    private static native void setPedestrianRoutingToDestination(
            long cPtr, boolean value);

    private static native boolean getPedestrianRoutingFromStart(long cPtr);

    private static native void setPedestrianRoutingFromStart(
            long cPtr, boolean value);

    private static native boolean getAvoidPedestrianZoneOnDestination(long cPtr);

    private static native void setAvoidPedestrianZoneOnDestination(
            long cPtr, boolean value);

    private static native boolean getAvoidPedestrianZoneOnStart(long cPtr);

    private static native void setAvoidPedestrianZoneOnStart(long cPtr, boolean value);

    private static native boolean getAvoidTunnelOnDestination(long cPtr);

    private static native void setAvoidTunnelOnDestination(long cPtr, boolean value);

    private static native boolean getAvoidTunnelOnStart(long cPtr);

    private static native void setAvoidTunnelOnStart(long cPtr, boolean value);

    private static native boolean getAvoidMotorwayOnDestination(long cPtr);

    private static native void setAvoidMotorwayOnDestination(long cPtr, boolean value);

    private static native boolean getAvoidMotorwayOnStart(long cPtr);

    private static native void setAvoidMotorwayOnStart(long cPtr, boolean value);

    private static native boolean getAvoidFerryOnDestination(long cPtr);

    private static native void setAvoidFerryOnDestination(long cPtr, boolean value);

    private static native boolean getAvoidFerryOnStart(long cPtr);

    private static native void setAvoidFerryOnStart(long cPtr, boolean value);

    private static native int getMatchDistDestination(long cPtr);

    private static native void setMatchDistDestination(long cPtr, int value);

    private static native int getMatchDistStart(long cPtr);

    private static native void setMatchDistStart(long cPtr, int value);

    private static native int getRoutingVehicle(long cPtr);

    private static native void setRoutingVehicle(long cPtr, int value);

    private static native int getUTurnMalus(long cPtr);

    private static native void setUTurnMalus(long cPtr, int value);

    private static native short[] getSpeedTable_RouteList(long cPtr);

    private static native void setSpeedTable_RouteList(long cPtr, short[] value);

    private static native short[] getSpeedTable_Calc(long cPtr);

    private static native void setSpeedTable_Calc(long cPtr, short[] value);

    private static native boolean getRouteWithoutFerry(long cPtr);

    private static native void setRouteWithoutFerry(long cPtr, boolean value);

    private static native boolean getRouteWithoutAutoroute(long cPtr);

    private static native void setRouteWithoutAutoroute(long cPtr, boolean value);

    private static native int getAltRouteMalus(long cPtr);

    private static native void setAltRouteMalus(long cPtr, int value);

    private static native int getAltRoute(long cPtr);

    private static native void setAltRoute(long cPtr, int value);

    private static native int getTimeFactor(long cPtr);

    private static native void setTimeFactor(long cPtr, int value);

    private static native int getRouteCalculationType(long cPtr);

    private static native void setRouteCalculationType(long cPtr, int value);

    /**
     * createInstance and deleteInstance override the superclass hooks and are implemented
     * natively.
     */
    @Override
    native long createInstance();

    @Override
    native void deleteInstance(long cPtr);

}
