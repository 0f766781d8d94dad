/*
 * Holds one downloadable version of a feature and carries it across Android parcels. It keeps the
 * version's id, size, hash, version numbers, download status, pack flag, attributes and key ring
 * item. It also keeps the licenses that apply to it in a SparseArray keyed by license id, so
 * adding a license whose id is already present replaces the old one, and the license queries walk
 * the array in ascending id order. writeToParcel and the Parcel constructor must handle the fields
 * in the same order. The status crosses the parcel as its enum ordinal, not its numeric id.
 */
package com.garteren.navigation.download.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.garteren.navigation.segin.KeyRingItem;

import java.util.ArrayList;
import java.util.List;

public class FeatureVersion implements Parcelable {
	
	/**
	 * Android uses this factory to rebuild instances through the protected Parcel constructor.
	 */
	public static final Creator<FeatureVersion> CREATOR = new Creator<FeatureVersion>() {
		@Override
		public FeatureVersion createFromParcel(Parcel in) {
			return new FeatureVersion(in);
		}

		@Override
		public FeatureVersion[] newArray(int size) {
			return new FeatureVersion[size];
		}
	};

	private int id;
	private int size;
	private String hash;
	/**
	 * Starts as Unknown, but the six-argument constructor and setStatus can store null, which the
	 * parcel code encodes as -1.
	 */
	private FeatureVersion.DownloadStatus status = DownloadStatus.Unknown;
	private int versionNumber;
	private int majorVersionNumber;
	private String versionName;
	private String releaseDate;
	/**
	 * Keyed by license id. It starts empty so the license queries work before any license is
	 * added.
	 */
	private SparseArray<License> licenses = new SparseArray<>();
	private Feature.FeatureAttributes featureAttributes;
	/**
	 * Boxed, so setPacked(null) can store null; writeValue and readValue keep that null across a
	 * parcel.
	 */
	private Boolean packed = false;
	private KeyRingItem keyRingItem;
	
	/**
	 * Only the id is set; every other field keeps its default until a setter fills it.
	 */
	public FeatureVersion(int featureVersionId) {
		this.id = featureVersionId;
	}

	public FeatureVersion(int featureVersionId, int size, FeatureVersion.DownloadStatus status,
						  int versionNumber, String versionName, int majorNumber) {
		this.id = featureVersionId;
		this.size = size;
		this.versionNumber = versionNumber;
		this.versionName = versionName;
		this.status = status;
		this.majorVersionNumber = majorNumber;
	}

	/**
	 * Unlike the six-argument constructor, this one leaves status at Unknown and sets the hash and
	 * release date instead.
	 */
	public FeatureVersion(int featureVersionId, int size, String hash,
						  int versionNumber, String versionName, int majorNumber, String releaseDate) {
		this.id = featureVersionId;
		this.size = size;
		this.hash = hash;
		this.versionName = versionName;
		this.versionNumber = versionNumber;
		this.majorVersionNumber = majorNumber;
		this.releaseDate = releaseDate;
	}
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change to one side must
     * be mirrored on the other, or every later field is misread.
     */
    protected FeatureVersion(Parcel in) {
		featureAttributes = in.readParcelable(Feature.FeatureAttributes.class.getClassLoader());
		licenses = in.readSparseArray(License.class.getClassLoader());
        id = in.readInt();
        size = in.readInt();
        int statusOrdinal = in.readInt();
        // -1 restores a null status. Any other value indexes values(), so it is an ordinal, not
        // getId: Disconnected comes back from 6, not 9.
        status = statusOrdinal == -1 ? null : DownloadStatus.values()[statusOrdinal];
        hash = in.readString();
        versionNumber = in.readInt();
		majorVersionNumber = in.readInt();
        versionName = in.readString();
        releaseDate = in.readString();
        packed = (Boolean)in.readValue(Boolean.class.getClassLoader());
        keyRingItem = in.readParcelable(KeyRingItem.class.getClassLoader());
    }

	public void setFeatureAttributes(Feature.FeatureAttributes featureAttributes) {
		this.featureAttributes = featureAttributes;
	}

	public Feature.FeatureAttributes getFeatureAttributes() {
		return featureAttributes;
	}

	public int getFeatureVersionId() {
		return id;
	}
	
	/**
	 * Copies each entry under its own key. append falls back to a normal insert when the key is
	 * not above the current largest, so an entry whose id already exists overwrites the old one.
	 */
	public void addLicenses(SparseArray<License> licenses) {
		for (int i = 0; i < licenses.size(); i++) {
			this.licenses.append(licenses.keyAt(i), licenses.valueAt(i));
		}
	}

	/**
	 * A null license is ignored. Otherwise the license is stored under its own id, replacing any
	 * license with the same id.
	 */
	public void addLicense(License license) {
		if (license == null) {
			return;
		}
		this.licenses.put(license.getId(), license);
    }
	
	public License getLicenseWithId(int id){
		return licenses.get(id);
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getSize() {
		return size;
	}

	public DownloadStatus getStatus() {
		return status;
	}

	public void setStatus(DownloadStatus status) {
		this.status = status;
	}

	public String getHash() {
		return hash;
	}
	
	public void setHash(String hash){
		this.hash = hash;
	}
	
	public void setSize(int size){
		this.size = size;
	}
	
	public void setVersionNumber(int versionNumber){
		this.versionNumber = versionNumber;
	}

	/**
	 * True when at least one license is attached, whether or not it is registered.
	 */
	public boolean hasLicense() {
		return licenses.size() > 0;
	}

	public boolean hasRegisteredLicense() {
		License license = getRegisteredLicense();
		return license != null;
	}

	/**
	 * Returns the first registered license in ascending id order. Returns null when no license is
	 * registered or the array is empty.
	 */
	public License getRegisteredLicense() {
		for (int i = 0; i < licenses.size(); i++) {
			License license = licenses.valueAt(i);
			if(license.isRegistered()){
				return license;
			}
		}
		return null;
	}

	public boolean hasRegistrableLicense() {
		return getRegistrableLicenses().size()>0;
	}

	/**
	 * Builds a new list of the licenses that are registered or still have a free unit. For
	 * example, a license with amount 5 and 5 in use counts only if it is registered. The list is
	 * empty when no license qualifies.
	 */
	public List<License> getRegistrableLicenses() {
		List<License> registrableLicenses = new ArrayList<>();
		for (int i = 0; i < licenses.size(); i++) {
			License l = licenses.valueAt(i);
			if (l.isRegistered() || l.isAtLeastOneAvailable()) {
				registrableLicenses.add(l);
            }
		}
		return registrableLicenses;
	}
	
	public void setPacked(Boolean packed){
		this.packed = packed;
	}
	
	public Boolean getPacked(){
		return packed;
	}

	public void setKeyRingItem(KeyRingItem keyRingItem) {
		this.keyRingItem = keyRingItem;
	}

	/**
	 * Returns the live array, so changes made through it change this version's licenses.
	 */
	public SparseArray<License> getLicenses(){
		return licenses;
	}

	public KeyRingItem getKeyRingItem() {
		return keyRingItem;
	}

	public int getMajorVersionNumber() {
		return majorVersionNumber;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(featureAttributes, flags);
		dest.writeSparseArray(licenses);
        dest.writeInt(id);
        dest.writeInt(size);
        // A null status is written as -1 so the reader can restore it.
        dest.writeInt(status == null ? -1 : status.ordinal());
        dest.writeString(hash);
        dest.writeInt(versionNumber);
		dest.writeInt(majorVersionNumber);
        dest.writeString(versionName);
        dest.writeString(releaseDate);
        dest.writeValue(packed);
        dest.writeParcelable(keyRingItem, flags);
	}

	public static class WithExpirationDate {
		private FeatureVersion featureVersion;
		private int expirationDate;

		public WithExpirationDate(FeatureVersion featureVersion, int expirationDate) {
			this.featureVersion = featureVersion;
			this.expirationDate = expirationDate;
		}

		public FeatureVersion getFeatureVersion() {
			return featureVersion;
		}

		public int getExpirationDate() {
			return expirationDate;
		}
	}

	/**
	 * Each status has a fixed numeric id used by fromInt and toString. The ids jump from 5 to 9,
	 * so for the last two constants the id differs from the ordinal.
	 */
	public enum DownloadStatus {
			Unknown(0),
			Installed(1),
			Downloading(2),
			Paused(3),
			Queued(4),
			ToBeIntegrated(5),
			Disconnected(9),
			NoConnection(10);
			
			/**
			 * Maps each id to its status; it is filled once, when the enum class is initialised.
			 */
			static SparseArray<DownloadStatus> byIdMap = new SparseArray<>();
			
			static {
				for (DownloadStatus dl : DownloadStatus.values()) {
					byIdMap.append(dl.getId(), dl);
				}
			}
		    private int id = 0;
		   
		    DownloadStatus(int id) {
		        this.id = id;
		    }
		    
		    public int getId() { return id; }
		    /**
		     * Any id not in the table, such as 6, yields Unknown instead of failing.
		     */
		    public static DownloadStatus fromInt(int id) {
		    	DownloadStatus status = byIdMap.get(id);
		    	if (status == null){
		    		return Unknown;
				}
		    	else{
					return status;
				}
		    }
		    
		    @Override
			public String toString() {
		    	return String.valueOf(this.getId());
			}
		}
}
