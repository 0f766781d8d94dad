package com.garteren.navigation.segin;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.sdk.RouteInformation;

import java.util.HashSet;
import java.util.Set;

/**
 * The Class NavigationService.
 */
public class NavigationService {

    /** The pointer to the C object. */
    private long jniCPtr;

    /** The tour listeners. */
    private Set<CurrentTourListener> tourListeners = new HashSet<CurrentTourListener>();

    /**
     * Initializes the wrapper of the C object
     * 
     * @param cPtr
     *            the pointer to the C object
     */
    public NavigationService(long cPtr) {
        // This class has no ownership flag and no delete, so it never frees the native object.
        jniCPtr = cPtr;
    }

    /**
     * Obtains the pointer of the C object wrapped.
     * 
     * @param obj
     *            the obj to wrap
     * @return the pointer of the C object
     */
    public static long getCPtr(NavigationService obj) {
        return (obj == null) ? 0 : obj.jniCPtr;
    }

    /**
     * Calculates the route according to the given tour.
     */
    public void calculateRoute() {
        NavigationServiceJNI.calculateRoute(this.jniCPtr);
    }

    /** Adds the target station to the list of target stations the route passes. */
    public void addTargetStation(Station s) {
        NavigationServiceJNI.addTargetStation(this.jniCPtr, Station.getCPtr(s));
    }

    /**
     * Inserts the station before the current target.
     * 
     * @param s
     *            the station to insert
     */
    public void insertBeforeCurrentTarget(Station s) {
        NavigationServiceJNI.insertBeforeCurrentTarget(this.jniCPtr, Station.getCPtr(s));
    }

    /** Parses the BCR data and sets the destination stations accordingly. */
    public boolean addBCRStations(String bcrPath, boolean clearStationList) {
        return NavigationServiceJNI.addBCRStations(this.jniCPtr, bcrPath, clearStationList);
    }

    /** Removes the previously added BCR stations. */
    public boolean removeAllBCRStations() {
        return NavigationServiceJNI.removeAllBCRStations(this.jniCPtr);
    }

    /**
     * Allows to set the 'ensured' navigation mode. if set to true, the user
     * must arrive once to the destination of any destination is, before
     * navigation continous.
     * 
     * @param enable
     *            whether mode should be enabled or not.
     */
    public void setEnsureNavigationMode(boolean enable) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // Stored only in shared preferences; nothing here passes it to the native service.
        mPrefs.edit().putBoolean("ensure_navigation", enable).commit();
    }

    /**
     * Checks if is ensure navigation enabled.
     * 
     * @return true, if is ensure navigation enabled
     */
    public boolean isEnsureNavigationEnabled() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        return mPrefs.getBoolean("ensure_navigation", false);
    }

    /**
     * Returns the current target station.
     * 
     * @return the target station which has current the status
     *         StationStatus.STATUS_CURRENT.
     */
    public Station getCurrentTargetStation() {
        long ptr = NavigationServiceJNI.getCurrentTargetStation(this.jniCPtr);
        // A pointer of 0 means there is no station and gives null. A non-zero pointer is wrapped
        // with the ownership flag set to true.
        return (ptr == 0) ? null : new Station(ptr, true);
    }

    /**
     * Returns the target station at a specific location.
     * 
     * @param idx
     *            the idx.
     * 
     * @return the target station at.
     */
    public Station getTargetStationAt(int idx) {
        long ptr = NavigationServiceJNI.getTargetStationAt(this.jniCPtr, idx);
        return (ptr == 0) ? null : new Station(ptr, true);
    }

    /**
     * Hilights target station at position specified without removing the other
     * hilighted target stations
     * 
     * @param idx
     *            the idx.
     * 
     * @param s
     *            the StationStatus index of the station
     * 
     */
    public void hilightTargetStationAt(int idx, int s) {
        NavigationServiceJNI.hilightTargetStationAt(this.jniCPtr, idx, s);
    }

    /**
     * Returns the remaining target station at a specific location.
     * 
     * @param idx
     *            the current index in the vector composed of the remaining
     *            target stations. (it's a sub vector the targetStations vector).
     *            the index is stations of the remaining stations which can be
     *            retrieved by calling getTargetStationAt. It doesn't count
     *            already skipped target stations.
     * 
     * @return the remaining target station which is at the specified location.
     */
    public Station getRemainingTargetAt(int idx) {
        long ptr = NavigationServiceJNI.getRemainingTargetAt(this.jniCPtr, idx);
        return (ptr == 0) ? null : new Station(ptr, true);
    }

    /**
     * Gets the start station.
     * 
     * @return the start station
     */
    public Station getStartStation() {
        long ptr = NavigationServiceJNI.getStartStation(this.jniCPtr);
        return (ptr == 0) ? null : new Station(ptr, true);
    }

    /**
     * Sets the start station.
     * 
     * @param s
     *            the new start station
     */
    public void setStartStation(Station s) {
        NavigationServiceJNI.setStartStation(this.jniCPtr, Station.getCPtr(s));
    }

    /**
     * Removes existing station
     */
    public void clearTargetStations() {
        NavigationServiceJNI.clearTargetStations(this.jniCPtr);
    }

    /**
     * Indicates whether the service is in the tracking mode.
     * 
     * @return true, if is tracking mode, false if it's in normal mode.
     */
    public boolean isTrackingMode() {
        return NavigationServiceJNI.isTrackingMode(this.jniCPtr);
    }

    /**
     * Stop navigation.
     */
    public void stopNavigation() {
        NavigationServiceJNI.stopNavigation(this.jniCPtr);
    }
    
    /**
     * Stop tour.
     */
    public void stopTour() {
        NavigationServiceJNI.stopTour(this.jniCPtr);
    }

    /**
     * Registers observer for feedback about async job progresses
     * 
     * @param observer
     *            - observer to be registered
     */
    public void registerProcessObserver(ProcessObserver observer) {
        NavigationServiceJNI.registerProcessObserver(this.jniCPtr, ProcessObserver.getCPtr(observer));
    }

    /**
     * Registers observer for feedback about tour changes
     * 
     * @param listener
     *            - observer to be registered
     */
    public void addCurrentTourListener(CurrentTourListener listener) {
    	// A HashSet, so adding the same listener twice registers it only once, and the order of
    	// notification is not defined.
    	tourListeners.add(listener);
    }

    /**
     * Unregisters observer for feedback about tour changes
     * 
     * @param listener
     *            - observer to be unregistered
     */
    public void removeCurrentTourListener(CurrentTourListener listener) {
    	tourListeners.remove(listener);
    }    
    
	public enum CurrentTourEvents {
		CURRENT_TOUR_ADD_STATION,
		CURRENT_TOUR_INSERT_STATION,
		CURRENT_TOUR_MOVE_STATION,
		CURRENT_TOUR_DELETE_STATION,
		CURRENT_TOUR_CHANGE_STATION,
		CURRENT_TOUR_CHANGE_STATUS_OF_STATION,
	};

    /**
     * Unregisters observer for feedback about async job progresses
     * 
     * @param observer
     *            - observer to be unregistered
     */
    public void unregisterProcessObserver(ProcessObserver observer) {
        NavigationServiceJNI.unregisterProcessObserver(this.jniCPtr, ProcessObserver.getCPtr(observer));
    }

    /** Skip current target station and set next as current. */
    public void skipCurrentTargetStation() {
    	// The count of target stations already passed (total minus remaining) is taken before the
    	// skip. That value is the index of the station whose status the skip changes.
    	int numberOfStations = getNumberOfTargetStations() - getNumberOfRemainingTargetStations();
        NavigationServiceJNI.skipCurrentTargetStation(this.jniCPtr);
    	// The count is checked against the number of stations after the skip so that
    	// getTargetStationAt is not called with an index out of range.
    	if (numberOfStations >= 0 && numberOfStations < getNumberOfTargetStations()) {
            notifyTourListeners(CurrentTourEvents.CURRENT_TOUR_CHANGE_STATUS_OF_STATION, getTargetStationAt(numberOfStations));
    	}
    }

    /** Are all destinations reached? */
    public boolean allDestinationsReached() {
        return NavigationServiceJNI.allDestinationsReached(this.jniCPtr);
    }

    /** Get route information of the route */
    public RouteInformation getRouteInformation(int i) {
        long ptr = 0;
    	// Any exception from the native call is swallowed, leaving ptr at 0, so the method returns
    	// null.
    	try {
    		ptr = NavigationServiceJNI.getRouteInformation(this.jniCPtr, i);
    	} catch (Exception e) {
    		
    	}
    	
        return (ptr == 0) ? null : new RouteInformation(ptr, true);
    }

    /** Get alternative route information of the route */
    public RouteInformation getAlternativeRouteInformation(int i, int j) {
        long ptr = NavigationServiceJNI.getAlternativeRouteInformation(this.jniCPtr, i, j);
        return (ptr == 0) ? null : new RouteInformation(ptr, true);
    }

    /** Get alternative route count of the route */
    public int getAlternativeRouteCount() {
        return NavigationServiceJNI.getAlternativeRouteCount(this.jniCPtr);
    }

    /** Get alternative route active of the route */
    public int getAlternativeRouteActive() {
        return NavigationServiceJNI.getAlternativeRouteActive(this.jniCPtr);
    }

    /** Set alternative route active of the route */
    public void setAlternativeRouteActive(int altRouteIndex) {
        NavigationServiceJNI.setAlternativeRouteActive(this.jniCPtr, altRouteIndex);
    }

    /** Get number of target stations */
    public int getNumberOfTargetStations() {
        return NavigationServiceJNI.getNumberOfTargetStations(this.jniCPtr);
    }

    /** Get number of remaining target stations */
    public int getNumberOfRemainingTargetStations() {
        return NavigationServiceJNI.getNumberOfRemainingTargetStations(this.jniCPtr);
    }

    /**
     * Gets the total duration for a current route.
     * 
     * @param routeIdx
     *            the route idx
     * @return the total duration
     */
    public long getTotalDurationToTarget(int routeIdx) {
        // Returns 0 when there is no route information for routeIdx.
        long duration = 0;

        RouteInformation routeInfo = getRouteInformation(routeIdx);
        if (routeInfo != null) {
            duration = routeInfo.getDuration();
        }
        return duration;
    }

    /**
     * Gets the total duration for a current route. Only the stations up to
     * the castTarget index which are neither skipped nor visited are taken
     * into account.
     * 
     * @param start
     *            the duration used for the first station, if greater than 0
     * @param castTarget
     *            the cast target
     * @return the total duration to target without skipped or visited stations
     */
    public long getTotalDurationToTargetWithoutSkippedOrVisited(int start, int castTarget) {
        long duration = 0;
        int idx = 0;
        // The range is inclusive, so castTarget + 1 stations are looked at. A null station at any
        // index would throw a NullPointerException here.
        for (int i = 0; i <= castTarget; i++) {
            Station targetStation = getTargetStationAt(i);
            if (targetStation.isSkipped() || targetStation.isVisited()) {
                continue;
            }

            // start replaces the first route duration only for station 0, and only when station 0
            // is neither skipped nor visited.
            if (i == 0 && start > 0) {
                duration += start;
            } else {
                RouteInformation routeInfo = getRouteInformation(idx);
                if (routeInfo != null) {
                    duration += routeInfo.getDuration();
                }
            }
            // idx counts only the stations that are neither skipped nor visited, so route
            // information is indexed by remaining legs, not by station index. For example, if
            // station 1 is skipped, station 2 uses route 1.
            idx++;
        }
        return duration;
    }

    /**
     * Called by the user to remove the station thumbnail images added by BCR.
     */
    public void removeStationImages() {
        NavigationServiceJNI.removeStationImages(this.jniCPtr);
    }

    /** Returns the current tour */
    public SeginTour getTour() {
        long ptr = NavigationServiceJNI.getTour(this.jniCPtr);
        // Unlike the station getters, the tour is wrapped with the ownership flag set to false.
        return (ptr == 0) ? null : new SeginTour(ptr, false);
    }

    /**
     * Gets the current bcr file name.
     * 
     * @return the current bcr file path
     */
    public String getCurrentBCRFilePath() {
        return NavigationServiceJNI.getCurrentBCRFilePath(this.jniCPtr);
    }

    /**
     * Sets the route selection mode. if true, the navigation service wont start
     * another thread which tries to reach the next destination but let the user
     * select an alternative and start the route. if false, the navigationService
     * will start calculating and reaching the next station immediately.
     * 
     * @param yesno
     *            the new route selection mode
     */
    public void setRouteSelectionMode(boolean yesno) {
        NavigationServiceJNI.setRouteSelectionMode(this.jniCPtr, yesno);
    }

    /**
     * Indicates whether the route selection mode is enabled or not. if true,
     * the navigation service wont start another thread which tries to reach the
     * next destination but let the user select an alternative and start the
     * route. if false, the navigationService will start calculating and
     * reaching the next station immediately.
     * 
     * @return the route selection mode
     */
    public boolean isRouteSelectionMode() {
        return NavigationServiceJNI.isRouteSelectionMode(this.jniCPtr);
    }

    public void notifyTourListeners(CurrentTourEvents event, Station target) {
    	// The listener set is iterated directly, so a listener that adds or removes listeners
    	// during the callback causes a ConcurrentModificationException.
    	for (CurrentTourListener l : tourListeners) {
    		switch (event) {

    		case CURRENT_TOUR_ADD_STATION:
                l.onAddStation(target);
                break;

            case CURRENT_TOUR_INSERT_STATION:
                l.onInsertStation(target);
                break;
                
            case CURRENT_TOUR_MOVE_STATION:
                l.onMoveStation(target);
                break;			
                
            case CURRENT_TOUR_DELETE_STATION:
                l.onDeleteStation(target);
                break;
			case CURRENT_TOUR_CHANGE_STATION:
				l.onChangeStation(target);
				break;
			case CURRENT_TOUR_CHANGE_STATUS_OF_STATION:
				l.onChangeStatusOfStation(target);
				break;
			}
		}
	}

}
