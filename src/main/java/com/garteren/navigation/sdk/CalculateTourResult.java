/*
 * Pairs an error code, held by ErrorResultHandler, with the tour section it concerns; toString
 * prints just "Ok" on success, otherwise the error and section.
 */
package com.garteren.navigation.sdk;

public class CalculateTourResult extends ErrorResultHandler {

    private final int tourSection;

    public CalculateTourResult(int error, int tourIndex){
        super(error);
        this.tourSection = tourIndex;
    }


    int getTourSection() {
        return tourSection;
    }

    @Override
    public String toString() {
        if(getError() == SDKErrorCode.Ok)
            return "Ok";

        return "Error: " + getError() + ", TourSection: " + tourSection;
    }
}
