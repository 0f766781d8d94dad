/*
 * Maps the native SDK's integer status codes to named constants: 0 is Ok, 1 is Notice, 2 is
 * Unknown, and every failure is negative. fromErrorCode turns a raw code back into a constant by a
 * linear search over values().
 */
package com.garteren.navigation.sdk;

public enum SDKErrorCode {
    /**
     * Unknown is also the fallback of fromErrorCode, so both an unlisted code and the code 2 yield
     * it.
     */
    Unknown(2),
    Notice(1),
    Ok(0),

    /**
     * The codes are not contiguous: -33 and ranges such as -41 to -49 have no constant and decode
     * to Unknown.
     */
    UnInitialize(-1), BasicTypeMismatch(-2), VersionMismatch(-3), NotImplemented(
            -4), InvalidParameter(-5), NoMem(-6), NoPositionData(-7), InvalidGPSCourse(
            -8), InvalidGPSPos(-9), NoRouteFound(-10), NoDirection(-11), IdenticalStartnEnd(
            -12), InternalError(-13), OutOfResources(-14), AlreadyInitialized(
            -15), InvalidPath(-16), NoResultFound(-17), NoGPSDevice(-18), GPSNoData(
            -19), NoTMCDevice(-20), MissingComponent(-21), MisalignedData(-22), DistanceTooLong(
            -23), PositionOutOfMap(-24), NoMap(-25), OutOfTown(-26), NoCrossBorderMap(
            -27), InvalidData(-28), InvalidGPSData(-29), InvalidGPSTimeDate(
            -30), MapOutOfSync(-31), StationLinkError(-32), NoDestination(-34), ContinentError(
            -35), SamePosition(-36), InvalidMap(-37), NoSearchFilter(-38), ProviderError(
            -39), NoVirtualMemory(-40), Threading(-50), NoCrossBorderRouteFound(
            -51), TourUnInitialized(-52), NoLicense(-53), ProfileFaulty(-54), StartStationLinkError(
            -80), TargetStationLinkError(-81), StartAndTargetStationLinkError(
            -82), StartStationNotValid(-83), TargetStationNotValid(-84), NoNetConnection(
            -200), NetRequestFailed(-201), UserBreak(-500), Critical_IOFailure(
            -1000), Critical_InternalFailure(-1010);


    private int id;

    SDKErrorCode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans in declaration order and returns the first constant whose id matches, and since the
     * ids are distinct at most one matches. For example, -10 returns NoRouteFound and -33 returns
     * Unknown.
     */
    public static SDKErrorCode fromErrorCode(int errorCode) {
        for (int i = 0; i < SDKErrorCode.values().length; i++) {
            if (errorCode == SDKErrorCode.values()[i].getId()) {
                return SDKErrorCode.values()[i];
            }
        }
        return Unknown;
    }
}
