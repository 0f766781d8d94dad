package com.garteren.navigation.segin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;

import java.util.Calendar;

/**
 * The Class MobileDataService.
 */
public class MobileDataService implements TrafficInfoServiceListener {

    /**
     * Use this field for reading/writing the private preferences.
     */
    private SharedPreferences mPrefs;	    
    
    /** The pointer to the C object. */
    private long jniCPtr;

    /** The ownership flag of the C object */
    private boolean jniCMemOwn;

    /**
     * Initializes the wrapper of the C object
     * 
     * @param cPtr
     *            the pointer to the C object
     * @param cMemoryOwn
     *            the possession flag of the object
     */
    public MobileDataService(long cPtr, boolean cMemoryOwn) {
        // Only the flag is stored here; nothing in this class ever reads it or frees the native
        // object.
        jniCMemOwn = cMemoryOwn;
        jniCPtr = cPtr;
        
        // Cached because onTrafficInfoChanged reads the "mobile_data_log_wlan" flag from it on
        // every call.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());        
        
        ConnectivityManager cm = (ConnectivityManager)Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // With no connectivity service or no active network the native use-limit flag is left
            // as it was.
            return;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return;
        }

        // don't save traffic-info if activeNetwork is of type Wlan and
        // sharedpref ("mobile_data_log_wlan") is false        
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && !mPrefs.getBoolean("mobile_data_log_wlan", false)) {
            // On WLAN with WLAN logging off, the limit is switched off so WLAN traffic does not
            // count against it; any other network, or WLAN with logging on, turns it on.
            MobileDataServiceJNI.setUseLimit(this.jniCPtr, false);
        } else {
            MobileDataServiceJNI.setUseLimit(this.jniCPtr, true);
        }

    }

    /**
     * Obtains the pointer of the C object wrapped.
     * 
     * @param obj
     *            the obj to wrap
     * @return the pointer of the C object
     */
    public static long getCPtr(MobileDataService obj) {
        // A null wrapper maps to pointer 0, the value native code receives for "no object".
        return (obj == null) ? 0 : obj.jniCPtr;
    }

    /**
     * Instantiates a new mobile data service.
     */
    public MobileDataService() {
    }

    /**
     * Gets the data volume.
     * 
     * @return the data volume
     */
    public int getDataVolume() {
        // All of these accessors pass jniCPtr straight through; an instance made with the
        // no-argument constructor has a pointer of 0.
        return MobileDataServiceJNI.getDataVolume(this.jniCPtr);
    }

    /**
     * Gets the data volume roaming.
     * 
     * @return the data volume roaming
     */
    public int getDataVolumeRoaming() {
        return MobileDataServiceJNI.getDataVolumeRoaming(this.jniCPtr);
    }

    /**
     * Reset volumes.
     */
    public void resetVolumes() {
        MobileDataServiceJNI.resetVolumes(this.jniCPtr);
    }
    
    /**
     * Reset driving times.
     */
    public void resetDrivingTimes() {
        MobileDataServiceJNI.resetDrivingTimes(this.jniCPtr);
    }    

    /**
     * Sets the data volume limit.
     * 
     * @param kiloBit
     *            the new data volume limit
     */
    public void setDataVolumeLimit(int kiloBit) {
        MobileDataServiceJNI.setDataVolumeLimit(this.jniCPtr, kiloBit);
    }

    /**
     * Gets the data volume limit.
     * 
     * @return the data volume limit
     */
    public int getDataVolumeLimit() {
        return MobileDataServiceJNI.getDataVolumeLimit(this.jniCPtr);
    }

    /**
     * Checks if is requested map limited.
     * 
     * @return true, if is limited
     */
    public boolean isLimited() {
        return MobileDataServiceJNI.isLimited(this.jniCPtr);
    }

    /**
     * Sets the current interval start day.
     * 
     * @param day
     *            the new current interval start day
     * @param month
     *            the new current interval start month
     * @param year
     *            the new current interval start year
     * @param limitInterval
     *            the limit interval
     */
    public void setCurrentIntervalStartDay(int day, int month, int year, int limitInterval) {
        // The month range expected here is not shown; onTrafficInfoChanged passes a 1-based month
        // to adaptInterval.
        MobileDataServiceJNI.setCurrentIntervalStartDay(this.jniCPtr, day, month, year, limitInterval);
    }

    /**
     * Gets the current interval start day.
     * 
     * @return the current interval start day
     */
    public int getCurrentIntervalStartDay() {
        return MobileDataServiceJNI.getCurrentIntervalStartDay(this.jniCPtr);
    }

    /**
     * Gets the current interval start month.
     * 
     * @return the current interval start month
     */
    public int getCurrentIntervalStartMonth() {
        return MobileDataServiceJNI.getCurrentIntervalStartMonth(this.jniCPtr);
    }

    /**
     * Gets the current interval start year.
     * 
     * @return the current interval start year
     */
    public int getCurrentIntervalStartYear() {
        return MobileDataServiceJNI.getCurrentIntervalStartYear(this.jniCPtr);
    }
    
    /**
     * Gets the minutes in current interval.
     * 
     * @return the minutes in current interval
     */
    public int getMinutesInCurrentInterval() {
        return MobileDataServiceJNI.getMinutesInCurrentInterval(this.jniCPtr);
    }
    
    /**
     * Gets the minutes roaming in current interval.
     * 
     * @return the minutes roaming in current interval
     */
    public int getMinutesRoamingInCurrentInterval() {
        return MobileDataServiceJNI.getMinutesRoamingInCurrentInterval(this.jniCPtr);
    }    

    /**
     * Adapt interval.
     * 
     * @param day
     *            the day
     * @param month
     *            the month
     * @param year
     *            the year
     */
    public void adaptInterval(int day, int month, int year) {
        MobileDataServiceJNI.adaptInterval(this.jniCPtr, day, month, year);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.garteren.navigation.segin.TrafficInfoServiceListener#onTrafficInfoChanged
     * (long)
     */
    @Override
    public void onTrafficInfoChanged(long i) {        
        // A byte count of 0 adds nothing, so nothing is done, not even the interval update.
        if (i == 0) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager)Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return;
        }

        // adapt the interval to the current day, month and year
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so 1 is added; for example, March gives 2 + 1 = 3.
        adaptInterval(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));

        // don't save traffic-info if activeNetwork is of type Wlan and
        // sharedpref ("mobile_data_log_wlan") is false
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && !mPrefs.getBoolean("mobile_data_log_wlan", false)) {
            return;
        }

        // The byte count is turned into whole KiB by integer division, dropping any remainder:
        // 5000 bytes gives 4, and 1023 bytes gives 0. The cast to int drops high bits for very
        // large counts.
        int currentVolume = (int)(i / 1024L);
        // Roaming is taken from the active network as it is at the time of the callback.
        MobileDataServiceJNI.addVolume(this.jniCPtr, currentVolume, activeNetwork.isRoaming());

    }

    /**
     * Sets the use limit flag.
     * 
     * @param useLimit
     *            the new use limit
     */
    public void setUseLimit(boolean useLimit) {
        MobileDataServiceJNI.setUseLimit(this.jniCPtr, useLimit);
    }

    /**
     * Gets the limit interval.
     * 
     * @return the limit interval
     */
    public int getLimitInterval() {
        return MobileDataServiceJNI.getLimitInterval(this.jniCPtr);
    }
    
    /**
     * Gets the limit rectangle reduction factor.
     * 
     * @return The factor for reducing map-limit-rect
     */
    public float getLimitRectangleReductionFactor() {
    	return MobileDataServiceJNI.getLimitRectangleReductionFactor(this.jniCPtr);
    }

	/* (non-Javadoc)
	 * @see com.garteren.navigation.segin.TrafficInfoServiceListener#onTrafficRequestFailed()
	 */
	@Override
	public void onTrafficRequestFailed() {
	}

	/* (non-Javadoc)
	 * @see com.garteren.navigation.segin.TrafficInfoServiceListener#onTrafficInfoWillChange()
	 */
	@Override
	public void onTrafficInfoWillChange() {
	}
}
