package com.garteren.navigation.registration;

import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.DownloadFolder;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.KeyRingManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Maps installed feature versions to the licenses found in the keyring for this device. Both maps
 * are filled once in the constructor and never refreshed, so a new instance is needed after the
 * keyring or the download folder changes.
 */
public class FeatureVerifier {

	private DownloadFolder folder;
	private SparseArray<FeatureVersion> installedItems;
	
	private SparseArray<License> selectedLicenses = new SparseArray<License>();
	
	/**
	 * Ctor
	 */
	public FeatureVerifier(DownloadFolder folder) {
		this.folder = folder;
		// Order matters: loadKeyRingItems looks up versions in installedItems, so the installed
		// items must be read first.
		this.installedItems = readInstalledItems();
		loadKeyRingItems(installedItems);
	}
	
	/**
	 * Gets an {@link FeatureVersion} by given identifier
	 */
	public FeatureVersion getById(int featureVersionId) {
		return this.installedItems.get(featureVersionId);
	}
	
	
	/**
	 * Gets all {@link FeatureVersion} items who have no {@link License}
	 * 
	 * @return  list of  {@link FeatureVersion}
	 */
	public List<FeatureVersion> getUnregisteredFeatures() {
		List<FeatureVersion> ret = new ArrayList<FeatureVersion>();
		
		for (int i = 0; i < installedItems.size(); i++) {
			int key = installedItems.keyAt(i);
			FeatureVersion featureVersion = installedItems.get(key);
			// Only the last license put for a version id is kept here; a non-null entry is what
			// counts as registered.
			License selectedLicense = selectedLicenses.get(featureVersion.getFeatureVersionId());
			if ( selectedLicense == null ) {
				ret.add( featureVersion );
			}
		}
		
		return ret;
	}
	
    public List<FeatureVersion> getRegisteredFeatures() {
        List<FeatureVersion> ret = new ArrayList<FeatureVersion>();
        
        for (int i = 0; i < installedItems.size(); i++) {
            int key = installedItems.keyAt(i);
            FeatureVersion featureVersion = installedItems.get(key);
            License selectedLicense = selectedLicenses.get(featureVersion.getFeatureVersionId());
            if ( selectedLicense != null ) {
                ret.add( featureVersion );
            }
        }
        
        return ret;
    }
	
	
	/**
	 * Reads all installed {@link FeatureVersion}s from folder resources
	 * 
	 * @return SparseArray<FeatureVersion> mapped by FeatureVersionID
	 */
	protected SparseArray<FeatureVersion> readInstalledItems() {
		SparseArray<FeatureVersion> items = new SparseArray<FeatureVersion>();
		
		for ( Feature feature : folder ) {
			SparseArray<FeatureVersion> featureVersions = feature.getFeatureVersions();
			for ( int i = 0; i < featureVersions.size(); i++ ) {
				int key = featureVersions.keyAt(i);
				// append assumes keys arrive in ascending order. If two features share a version
				// id, both entries are kept, and SparseArray lookups then return only one of them.
				items.append( key, featureVersions.valueAt(i));			
			}
		}

		return items;
	}
	

	/**
	 * Loads all license files from keyring and gets maps them to extracted features, if possible.
	 * To save the maps it creates own objects since one feature could have more then one license!
	 */
	protected void loadKeyRingItems(SparseArray<FeatureVersion> installedFeatureVersions) {
		// Only installed versions get a license. Keyring items whose version is not in the folder
		// are skipped silently.
		KeyRingManager keyring = getKeyRingManager();
		
		// Read keyring items over current device id and a date of today
		String deviceID = Utils.getDeviceId();
		// Keyring items are filtered by device id and today's date. Dates compared in this class
		// are seconds, as getWarningDate returns.
		int today = Utils.getCurrentDate();
		List<KeyRingItem> keyringItems = keyring.getAllValidKeyRingItems(deviceID, today); 
		
		
		for (KeyRingItem keyringItem : keyringItems) {
			FeatureVersion featureVersion = installedFeatureVersions.get(keyringItem.getFeatureVersionID()); 
			
			// ensure that we have an installed resources for this feature ...
			if (featureVersion != null) {
				
				// update FeatureVersion with current hash
				featureVersion.setHash(keyringItem.getHash());
				
				// create new license object, since one feature could have more then one license ..
				License license = new License(keyringItem.getLicenseID());
				// Licenses built from the keyring are marked registered because they came from a
				// valid keyring item, not from a server check.
				license.setRegistered(true);
				
				// add license to feature version
				featureVersion.addLicense(license);
				
				// add license to list
				selectedLicenses.put(featureVersion.getFeatureVersionId(), license);
			}
		}
	}

    /**
     * Gets all available feature versions with and without licenses.
     * @return   list of {@link FeatureVersion}
     */
    public List<FeatureVersion> getAllFeatureVersions() {
        List<FeatureVersion> ret = new ArrayList<FeatureVersion>();

        for (int i = 0; i < installedItems.size(); i++) {
            int key = installedItems.keyAt(i);
            FeatureVersion featureVersion = installedItems.get(key);
            ret.add(featureVersion);
        }

        return ret;
    }

	
	/**
	 * Gets all {@link FeatureVersion} items that are expiring
	 * @return  {@link List<FeatureVersion.WithExpirationDate>} 
	 */
	public List<FeatureVersion.WithExpirationDate> getExpiringFeatureVersions() {
		
		List<FeatureVersion.WithExpirationDate> ret = new ArrayList<FeatureVersion.WithExpirationDate>();
		
		for (int i = 0; i < installedItems.size(); i++) {
			int featureVersionKey = installedItems.keyAt(i);
			FeatureVersion featureVersion = installedItems.get(featureVersionKey);
			int featureVersionId = featureVersion.getFeatureVersionId();
			
			// Passes 0 instead of today, so expired items are returned too. Those are then dropped
			// by the "expirationDate > today" check below.
			KeyRingItem keyRingItem = getKeyRingManager().getKeyRingItemByFeatureVersionId(Utils.getDeviceId(), 0, featureVersionId );
			if ( keyRingItem != null ) {
				int expirationDate = keyRingItem.getExpireDate();
				int today = Utils.getCurrentDate();
				// -1 means no expiration date. Expiring means it expires after today but before
				// the warning border, which is today plus getExpiringDays (default 5) days.
				// Subscription licenses are excluded here.
				if (expirationDate != -1 && expirationDate < getWarningDate(getExpiringDays()) && expirationDate > today && !keyRingItem.isSubscriptionLicense()) { 
					ret.add( new FeatureVersion.WithExpirationDate(featureVersion, expirationDate) );
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Gets all {@link FeatureVersion} items that have already expired
	 * @return  {@link List<FeatureVersion.WithExpirationDate>} 
	 */
	public List<FeatureVersion.WithExpirationDate> getExpiredFeatureVersions() {
	    // Passing false yields only versions whose expiration is already before today. The loop
	    // below also drops anything later than today, which guards against items added by other
	    // rules.
	    List<FeatureVersion.WithExpirationDate> ret = getFeatureVersionsForReregistration(false);
	    int today = Utils.getCurrentDate();
	    
	    Iterator<FeatureVersion.WithExpirationDate> iterator = ret.iterator();
	    while (iterator.hasNext()) {
	        FeatureVersion.WithExpirationDate item = iterator.next();
            int expiration = item.getExpirationDate();
            if (expiration > today) {
                iterator.remove();
            } 
        }
	    
	    return ret;
	}
	
	
	/**
	 * Gets all {@link FeatureVersion} items that are needed for re-registration
	 * @param   includeSubscription true to also return subscription licenses expiring within the re-registration interval,
	 *          false to return only already expired ones
	 * @return  {@link List<FeatureVersion.WithExpirationDate>} 
	 */
	public List<FeatureVersion.WithExpirationDate> getFeatureVersionsForReregistration(boolean includeSubscription) {
        List<FeatureVersion.WithExpirationDate> ret = new ArrayList<FeatureVersion.WithExpirationDate>();
        
        for (int i = 0; i < installedItems.size(); i++) {
            int featureVersionKey = installedItems.keyAt(i);
            FeatureVersion featureVersion = installedItems.get(featureVersionKey);
            int featureVersionId = featureVersion.getFeatureVersionId();
            
            KeyRingItem keyRingItem = getKeyRingManager().getKeyRingItemByFeatureVersionId(Utils.getDeviceId(), 0, featureVersionId );
            if ( keyRingItem != null && keyRingItem.hasExpirationDate()) {
                int expirationDate = keyRingItem.getExpireDate();
                int today = Utils.getCurrentDate();
                // Days converted to seconds, for example 15 days * 86400 = 1296000, to match the
                // second-based dates.
                int interval = getSubscriptionReregistrationDays() * 24 * 60 * 60;
                
                // Already expired licenses always qualify. Subscriptions also qualify up to
                // interval seconds before they expire, so they can be renewed in advance.
                if (expirationDate < today 
                        || (includeSubscription && keyRingItem.isSubscriptionLicense() && expirationDate < today + interval)) { 
                    ret.add( new FeatureVersion.WithExpirationDate(featureVersion, expirationDate) );
                }
            }
        }
        
        return ret;
    }
	
	
	/** Gets current expiring days settings **/
	public static int getExpiringDays() {
		// Falls back to 5 days when the preference has never been set.
		return PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getInt("license_warning_days", 5);
	}
	
	
    /** Gets current subscription re-registration warning days **/
    public static int getSubscriptionReregistrationDays() {
        // Falls back to 15 days when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getInt("subscription_reregistration_days", 15);
    }
    
	
	/** Gets current key ring manager from kernel **/
	private KeyRingManager getKeyRingManager() {
		return Kernel.getInstance().getKeyRingManager();
	}

	
	/**
	 * Gets warning date the given number of days from now. This is the expiration border to display warning on app start
	 * @param   days number of days left
	 * @return  warning date in seconds
	 */
	private long getWarningDate(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, days);
		return cal.getTimeInMillis() / 1000L;
	}
	
}
