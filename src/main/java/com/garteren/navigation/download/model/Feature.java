/*
 * Models a downloadable feature as one shared FeatureAttributes record plus its versions, keyed by
 * version id in a SparseArray. Every version added through addFeatureVersion gets the same
 * attributes object, so a change to the name or description shows through all versions. The Type
 * and Status enums build id lookup tables in static initializers. Status also maps per-version
 * download states to a feature-level state. getStatus derives one state from the versions in a
 * fixed order: an active download, then an installed version with a key ring item (Updatable when
 * a newer version carries its license), then any downloadable version, and otherwise
 * NoMoreLicenses. The feature and its attributes are Parcelable, and each reads fields back in the
 * order it writes them.
 */
package com.garteren.navigation.download.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.garteren.navigation.download.model.FeatureVersion.DownloadStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Model describing a feature, e.g.: the tyrol map. It holds a map of the
 * available FeatureVersions to download, describing the actual feature more
 * in detail, e.g.: preselection, installed version and available versions
 *
  */
public class Feature implements Parcelable
{
    /**
     * Enumeration used to group features by functional areas.
     * E.g. all map material belongs to one type.
     * All traffic data items belong to another type.
     */
    public enum Type
    {
        /**
         * Each id equals the constant's position in the declaration, from 0 to 8.
         */
        Undefined(0, "undefined"),
        Application(1, "application"),
        Map(2, "map"),
        SpeakerTTS(3, "speaker"),
        POI(4, "poi"),
        POIWarner(5, "poiwarner"),
        Traffic(6, "traffic"),
		SpeakerOGG(7, "speakerogg"),
		RI(8, "ri");


        // ID <-> Type mapping
        static SparseArray<Type> byIdMap = new SparseArray<Type>();

        // Name <-> Type mapping
        static HashMap<String, Type> byNameMap = new HashMap<String, Type>();

        // initialization of type
        static
        {
            // Runs after all constants exist and fills both lookup tables. If two constants shared
            // an id or a name, the later one would win.
            Type[] types = Type.values();

            for(Type anyType : types)
            {
                byIdMap.append(anyType.getId(), anyType);
                byNameMap.put(anyType.toName(), anyType);
            }
        }

        /**
         * Numeric id used by fromInt and toString. The parcel code stores ordinal() instead.
         */
        private int id = 0;

        /**
         * Lower-case key used by fromName and returned by toName.
         */
        private String name;

        /**
         * Constructor.
         *
         * @param id ID of the type.
         * @param name type name of the type.
         */
        private Type(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns the ID of the type.
         *
         * @return the ID of the type
         */
        public int getId()
        {
            return this.id;
        }

        /**
         * Returns the type for an id; if the id has no type
         * then Undefined will be returned.
         *
         * @param id the id of the type
         * @return the type with the given id, or Undefined
         */
        public static Type fromInt(int id) throws IllegalArgumentException
        {
            // An unknown id gives Undefined, never null. For example, fromInt(2) returns Map and
            // fromInt(42) returns Undefined.
            Type returnHash = byIdMap.get(id);

            if (returnHash == null)
            {
                returnHash = Undefined;
            }

            return returnHash;
        }

        /**
         * Returns the id as string value of the type
         */
        @Override
        public String toString()
        {
            // Gives the numeric id, so Map prints as "2". Use toName for "map".
            return String.valueOf(getId());
        }

        /**
         * Returns an enum entry for a type name.
         *
         * @param name of enum entry
         * @return an enum entry that belongs to name, or Undefined if there
         * is none
         */
        public static Type fromName(String name) throws IllegalArgumentException
        {
            // The lookup is case-sensitive: fromName("map") returns Map, while fromName("Map") and
            // fromName(null) both return Undefined.
            Type returnHash = byNameMap.get(name);

            if (returnHash == null)
            {
                returnHash = Undefined;
            }

            return returnHash;
        }

        public String toName()
        {
            return name;
        }
    }

    /**
     * @brief Status describes the state of the entire download item in detail.
     * The state always depends on all of its versions. It provides only one
     * state that can act as an overview of the DownloadItem at a glance.
     */
    public enum Status
    {
        Downloadable(0),

        Installed(1),

        Downloading(2),

        Paused(3),

        Queued(4),

        ToBeIntegrated(5),

        Updatable(6),

        NoMoreLicenses(7),

        NoLicenseAvailable(8),

        Disconnected(9),

        NoConnection(10);

        // ID <-> Status mapping
        static SparseArray<Status> byIdMap = new SparseArray<Status>();
        
        /**
         * Maps DownloadStatus ids to feature-level statuses. Download states without an entry,
         * such as Installed, map to nothing.
         */
        static SparseArray<Status> byDownloadStatusIdMap = new SparseArray<Status>();


        // initialization of Status
        static
        {
            // generate Status map
            Status []statuses = Status.values();
            for(Status status : statuses)
            {
                byIdMap.append(status.getId(), status);
            }
            
            byDownloadStatusIdMap.append(Status.Downloading.getId(), Status.Downloading);
            // Each entry is keyed by the DownloadStatus id, which is the key getByDownloadStatus
            // looks up.
            byDownloadStatusIdMap.append(DownloadStatus.Paused.getId(), Status.Paused);
            byDownloadStatusIdMap.append(DownloadStatus.Queued.getId(), Status.Queued);
            byDownloadStatusIdMap.append(DownloadStatus.ToBeIntegrated.getId(), Status.ToBeIntegrated);
            byDownloadStatusIdMap.append(DownloadStatus.Disconnected.getId(), Status.Disconnected);
            byDownloadStatusIdMap.append(DownloadStatus.NoConnection.getId(), Status.NoConnection);
        }

        private int id = 0;

        /**
         * Constructor.
         *
         * @param id ID of the status.
         */
        private Status(int id)
        {
            this.id = id;
        }

        /**
         * Returns the ID of the status.
         *
         * @return the ID of the status
         */
        public int getId()
        {
            return this.id;
        }

        /**
         * Returns the id as string value of the status.
         */
        @Override
        public String toString()
        {
            return String.valueOf(getId());
        }
        
        /**
         * SparseArray.get returns null for an id without an entry. getStatus only calls this with
         * a version whose state is one of the active or paused download states.
         */
        public static Status getByDownloadStatus(DownloadStatus downloadStatus){
        	return byDownloadStatusIdMap.get(downloadStatus.getId());
        }
    }
    
    /**
     * Attributes of a feature, shared by the feature and all of its FeatureVersions.
     * The feature id is final.
     *
     */
    public static class FeatureAttributes implements Parcelable
    {
        /**
         * Only the id is fixed. The other fields are public and mutable, and every version added
         * to the feature shares this object.
         */
        public final int id;

        public String name;

        public String description;

        public String featureDefaultDescription;

        public boolean isEssential;

        public Type type;

        public FeatureAttributes(int id)
        {
            this.id = id;
        }

        public FeatureAttributes(int id, String name, String description, String featureDefaultDescription,
                                 boolean isEssential, Type type)
        {
            this.id = id;
            this.name = name;
            this.description = description;
            this.featureDefaultDescription = featureDefaultDescription;
            this.isEssential = isEssential;
            this.type = type;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so any change to one
         * method must be mirrored in the other.
         */
        protected FeatureAttributes(Parcel in)
        {
            id = in.readInt();
            name = in.readString();
            description = in.readString();
            featureDefaultDescription = in.readString();
            isEssential = in.readByte() != 0;
            int tmpType = in.readInt();
            // The type is stored as its ordinal, with -1 for null. Reordering the Type constants
            // would change what a stored ordinal decodes to.
            type = tmpType == -1 ? null : Type.values()[tmpType];
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(description);
            dest.writeString(featureDefaultDescription);
            // The boolean travels as one byte, 1 or 0, because it is read back as "byte != 0".
            dest.writeByte((byte) (isEssential ? 1 : 0));
            dest.writeInt(type == null ? -1 : type.ordinal());
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Creator<FeatureAttributes> CREATOR = new Creator<FeatureAttributes>()
        {
            @Override
            public FeatureAttributes createFromParcel(Parcel in)
            {
                return new FeatureAttributes(in);
            }

            @Override
            public FeatureAttributes[] newArray(int size)
            {
                return new FeatureAttributes[size];
            }
        };
    }

    private FeatureAttributes featureAttributes;

    /**
     * Holds all feature versions with their ids (can be used as Set)
     */
    private SparseArray<FeatureVersion> featureVersions = new SparseArray<FeatureVersion>();

    /**
     * Only the id is set. Name, descriptions and type stay null, and isEssential is false.
     */
    public Feature(int id)
    {
        this.featureAttributes = new FeatureAttributes(id);
    }

    public Feature(int id, String name, String description, Type type, boolean isEssential)
    {
        // The description doubles as the default description.
        this(id, name, description, description, type, isEssential);
    }

    public Feature(int id, String name, String description, String featureDefaultDescription, Type type, boolean isEssential)
    {
        this.featureAttributes = new FeatureAttributes(id, name, description, featureDefaultDescription, isEssential,
                                    type);
    }
    protected Feature(Parcel in)
    {
        // Versions are read first and the attributes second, matching writeToParcel.
        featureVersions = in.readSparseArray(FeatureVersion.class.getClassLoader());
        featureAttributes = in.readParcelable(FeatureAttributes.class.getClassLoader());
    }

    public FeatureVersion getAnyFeatureVersion()
    {
        // SparseArray keeps its keys sorted, so index 0 is the version with the lowest id.
        return featureVersions.valueAt(0);
    }
    
    public int getFeatureId()
    {
        return featureAttributes.id;
    }

    public void addFeatureVersion(FeatureVersion version)
    {
        // The version is given this feature's shared attributes before it is stored under its id.
        version.setFeatureAttributes(featureAttributes);
        this.featureVersions.put(version.getFeatureVersionId(), version);
    }

    /**
     * Same feature versions may exist in both features - if so, take the version name
     * and the licenses from the new item.
     */
    public void mergeFeatureVersions(SparseArray<FeatureVersion> newItem)
    {
        // New version ids are added through addFeatureVersion. For ids already present, the
        // existing object keeps its status and key ring item, takes the new version name and gains
        // the new licenses.
        for (int i = 0; i < newItem.size(); i++)
        {
            FeatureVersion newVersion = newItem.valueAt(i);

            FeatureVersion existingVersion = this.featureVersions.get(newVersion.getFeatureVersionId());
            if (existingVersion == null)
            {
                addFeatureVersion(newVersion);
            }
            else
            {
                existingVersion.setVersionName(newVersion.getVersionName());
                existingVersion.addLicenses(newVersion.getLicenses());
            }
        }
    }

    public boolean hasFeatureVersionWithKeyRingItem()
    {
        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            if (version.getKeyRingItem() != null)
            {
                return true;
            }
        }
        return false;
    }

    public void setStatusOnAllFeatureVersions(DownloadStatus status)
    {
        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            version.setStatus(status);
        }
    }

    public boolean hasFeatureVersionWithId(int featureVersionId)
    {
        return this.featureVersions.get(featureVersionId) != null;
    }

    public FeatureVersion getFeatureVersionWithId(int featureVersionId)
    {
        return this.featureVersions.get(featureVersionId);
    }

    public String getDescription()
    {
        return this.featureAttributes.description;
    }

    public String getFeatureDefaultDescription(){
    	
    	return this.featureAttributes.featureDefaultDescription;
    }
    
    public void setDescription(String description)
    {
        this.featureAttributes.description = description;
    }

    public String getName()
    {
        return this.featureAttributes.name;
    }

    public void setName(String name)
    {
        this.featureAttributes.name = name;
    }

    public Type getType()
    {
        return this.featureAttributes.type;
    }

    public void setType(Type type)
    {
        this.featureAttributes.type = type;
    }

    public Status getStatus()
    {
        // An active or paused download takes priority over every other state, and its status is
        // translated through getByDownloadStatus.
        FeatureVersion version = getFeatureVersionWithAnActiveOrPausedDownloadStatus();
        if (version != null)
        {
            return Status.getByDownloadStatus(version.getStatus());
        }

        // Example: version 10 is installed with a key ring item for license 5, and version 11 is
        // newer and carries license 5, so the result is Updatable. Without version 11 the result
        // is Installed.
        FeatureVersion installedVersion = getInstalledFeatureVersionWithKeyRingItem();
        if (installedVersion != null)
        {
            if (getSupersedingFeatureVersionWithLicenseId(installedVersion) != null)
            {
                return Status.Updatable;
            }
            else
            {
                return Status.Installed;
            }
        }
        else if (getDownloadableFeatureVersions().size() > 0)
        {
            return Status.Downloadable;
        }
        else
        {
            return Status.NoMoreLicenses;
        }
    }

    /**
     * Returns the first newer version, in ascending id order, that holds the license of the
     * installed version's key ring item. That version is not necessarily the newest one. Returns
     * null when no version is installed with a key ring item.
     */
    public FeatureVersion getSupersedingFeatureVersion()
    {
        FeatureVersion supersededItem = null;
        FeatureVersion installedVersion = getInstalledFeatureVersionWithKeyRingItem();

        if (installedVersion == null)
        {
            return null;
        }

        // check if a feature version with newer number and same license is available.
        FeatureVersionComparator comparator = new FeatureVersionComparator();
        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion anyVersion = this.featureVersions.valueAt(i);
            if (comparator.compare(anyVersion, installedVersion) > 0)
            {
                // The license id comes from the installed version's key ring item, which the
                // lookup above guarantees is present.
                if (anyVersion.getLicenseWithId(installedVersion.getKeyRingItem().getLicenseID()) != null)
                {
                    supersededItem = anyVersion;
                    break;
                }
            }
        }

        return supersededItem;
    }

    public FeatureVersion getAnyDownloadableFeatureVersion()
    {
        List<FeatureVersion> versions = getDownloadableFeatureVersions();

        // Returns the downloadable version with the lowest id, or null if there is none.
        if (versions.isEmpty())
        {
            return null;
        }
        else
        {
            return versions.get(0);
        }
    }

    public List<FeatureVersion> getDownloadableFeatureVersions()
    {
        List<FeatureVersion> versions = new ArrayList<FeatureVersion>();

        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            // A version is skipped only when it is both installed and has a key ring item. An
            // installed version without one can still be offered.
            if (!(version.getStatus() == DownloadStatus.Installed && version.getKeyRingItem() != null))
            {
                if (version.hasRegistrableLicense() || version.hasRegisteredLicense())
                {
                    versions.add(version);
                }
            }
        }

        return versions;
    }

    /**
     * Same search as getSupersedingFeatureVersion. It needs a version with a key ring item, which
     * getStatus ensures by passing the result of getInstalledFeatureVersionWithKeyRingItem.
     */
    private FeatureVersion getSupersedingFeatureVersionWithLicenseId(FeatureVersion featureVersion)
    {
        FeatureVersionComparator comparator = new FeatureVersionComparator();
        int supersedingLicenseId = featureVersion.getKeyRingItem().getLicenseID();

        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            if (version.getLicenseWithId(supersedingLicenseId) != null && comparator.compare(version, featureVersion) > 0)
            {
                return version;
            }
        }
        return null;
    }

    public FeatureAttributes getAttributes()
    {
        return featureAttributes;
    }

    private FeatureVersion getInstalledFeatureVersionWithKeyRingItem()
    {
        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            // Returns the first match in ascending id order.
            if (version.getStatus() == DownloadStatus.Installed && version.getKeyRingItem() != null)
            {
                return version;
            }
        }
        return null;
    }
    
    /**
     * Unlike the private variant, this matches any installed version, with or without a key ring
     * item.
     */
    public FeatureVersion getInstalledFeatureVersion(){
    	
    	for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            if (version.getStatus() == DownloadStatus.Installed)
            {
                return version;
            }
        }
        return null;
    }

    /**
     * Returns the first feature version that is downloading, paused, queued,
     * disconnected or to be integrated, or null if there is none.
     */
    public FeatureVersion getFeatureVersionWithAnActiveOrPausedDownloadStatus()
    {
        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            // These five download states count as active or paused. Installed and other states
            // fall through.
            if (version.getStatus() == DownloadStatus.Downloading || version.getStatus() == DownloadStatus.Paused
                || version.getStatus() == DownloadStatus.Queued || version.getStatus() == DownloadStatus.Disconnected
                || version.getStatus() == DownloadStatus.ToBeIntegrated)
            {
                return version;
            }
        }

        return null;
    }

    /**
     * True as soon as any version reports a license.
     */
    public boolean hasFeatureVersionWithLicense()
    {
        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            if (version.hasLicense())
            {
                return true;
            }
        }

        return false;
    }

    public boolean isEssential()
    {
        return featureAttributes.isEssential;
    }

    /**
     * Returns the first version with exactly this status, in ascending id order, or null.
     */
    public FeatureVersion getFeatureVersionWithDownloadStatus(DownloadStatus status)
    {
        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            FeatureVersion version = this.featureVersions.valueAt(i);
            if (version.getStatus() == status)
            {
                return version;
            }
        }

        return null;
    }

    /**
     * Returns the live array, so changes made by the caller affect this feature.
     */
    public SparseArray<FeatureVersion> getFeatureVersions()
    {
        return featureVersions;
    }

    /**
     * Builds a new list in ascending id order. Changing the list does not change the feature.
     */
    public List<FeatureVersion> getFeatureVersionsAsList()
    {
        List<FeatureVersion> list = new ArrayList<FeatureVersion>();

        for (int i = 0; i < this.featureVersions.size(); i++)
        {
            list.add(this.featureVersions.valueAt(i));
        }

        return list;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Versions are written before the attributes, the order the Parcel constructor reads them
        // in.
        dest.writeSparseArray(featureVersions);
        dest.writeParcelable(featureAttributes, flags);
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>()
    {
        @Override
        public Feature createFromParcel(Parcel in)
        {
            return new Feature(in);
        }

        @Override
        public Feature[] newArray(int size)
        {
            return new Feature[size];
        }
    };

    /**
     * Equal version numbers compare as 0 whatever their major numbers. Otherwise item1 counts as
     * newer if its version number or its major version number is higher. Example: (version 5,
     * major 3) against (version 7, major 2) gives 1, and (version 5, major 1) against (version 7,
     * major 2) gives -1.
     */
    public static class FeatureVersionComparator implements Comparator<FeatureVersion>
    {
        @Override
        public int compare(FeatureVersion item1, FeatureVersion item2)
        {
            if (item1.getVersionNumber() == item2.getVersionNumber())
            {
                return 0;
            }
            else
            {
                if (item1.getVersionNumber() > item2.getVersionNumber()
                    || item1.getMajorVersionNumber() > item2.getMajorVersionNumber())
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
        }
    }
}
