/*
 * Wraps a native station record behind the jniCPtr handle. Every property getter and setter
 * forwards straight to StationJNI with that pointer, so the object keeps no Java-side copy of its
 * data. jniCMemOwn decides whether delete, called directly or from finalize, frees the native
 * record or only drops the handle. Stations also cross Android component boundaries as
 * Parcelables: writeToParcel reads each property from native, and the Parcel constructor allocates
 * a fresh native station and replays the values through the setters in the same order.
 */
package com.garteren.navigation.segin;

import android.os.Parcel;
import android.os.Parcelable;

import com.garteren.navigation.sdk.Position;

@SuppressWarnings("all")
public class Station implements Parcelable{
  /**
   * True when this wrapper must free the native station; the default constructor sets it, and the
   * UserDataAccess getters pass true as well.
   */
  private boolean jniCMemOwn;
  private long jniCPtr;

  /**
   * Adopts an existing native pointer as is; with cMemoryOwn false the native object must outlive
   * this wrapper, which will not free it.
   */
  public Station(long cPtr, boolean cMemoryOwn) {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  /**
   * Null-tolerant accessor used when handing a station to JNI calls; a null or deleted station
   * yields 0.
   */
  public static long getCPtr(Station obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  /**
   * Frees owned native memory when the garbage collector reclaims a wrapper that was never deleted
   * explicitly.
   */
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * The ownership flag is cleared before deleteStation, so a repeated call (the method is
   * synchronized) cannot free twice. The pointer is zeroed even for non-owned stations, after
   * which getCPtr reports 0 and UserDataAccess skips the station.
   */
  public synchronized void delete() {
    if (jniCPtr != 0) {
      if (jniCMemOwn) {
        jniCMemOwn = false;
        StationJNI.deleteStation(jniCPtr);
      }
      jniCPtr = 0;
    }
  }       

/**
 * Numeric codes for the guidance mode; getGuidanceType below returns a plain int rather than this
 * enum.
 */
public enum GuidanceType {
    GUIDANCE_ROUTE_CALC(0),
    GUIDANCE_LOAD_ROUTE(1),
    GUIDANCE_ESTIMATE_ROUTE(2);

    private int type;

    GuidanceType(int type) {
      this.type = type;
    }

    public int getType(){
      return type;
    }
  }    

  /**
   * Allocates a new native station and takes ownership of it, so delete will free it.
   */
  public Station() {
    this(StationJNI.newStation(), true);
  }
  
  /**
   * This method creates one Station instance and fills its data with the given parameters.
   * @param name the name of the Station.
   * @param position the position of the Station.
   */
  public Station(String name, Position position){
	  // The native station must exist first, because the setters below write through jniCPtr,
	  // which would otherwise be 0.
	  this();
	  
	  this.setName(name);
	  this.setPosition(position);
  }

  public String getName() {
    return StationJNI.getName(jniCPtr);
  }

  public void setName(String name) {
    StationJNI.setName(jniCPtr, name);
  }

  public boolean isFavorite() {
    return StationJNI.isFavorite(jniCPtr);
  }

  public void setIsFavorite(boolean isFavorite) {
    StationJNI.setIsFavorite(jniCPtr, isFavorite);
  }

  public String getFavoriteName() {
    return StationJNI.getFavoriteName(jniCPtr);
  }

  public void setFavoriteName(String name) {
    StationJNI.setFavoriteName(jniCPtr, name);
  }

  public String getImage() {
    return StationJNI.getImage(jniCPtr);
  }

  public void setImage(String image) {
    StationJNI.setImage(jniCPtr, image);
  }

  public boolean isOffice() {
    return StationJNI.isOffice(jniCPtr);
  }

  public void setIsOffice(boolean isWork) {
    StationJNI.setIsOffice(jniCPtr, isWork);
  }

  public boolean isHome() {
    return StationJNI.isHome(jniCPtr);
  }

  public void setIsHome(boolean isHome) {
    StationJNI.setIsHome(jniCPtr, isHome);
  }

  /**
   * Wraps the station's position without ownership (false), so the returned Position must not be
   * used after this station is deleted; a 0 pointer gives null.
   */
  public Position getPosition() {
    long cPtr = StationJNI.getPosition(jniCPtr);
    return (cPtr == 0) ? null : new Position(cPtr, false);
  }

  public void setPosition(Position position) {
    StationJNI.setPosition(jniCPtr, Position.getCPtr(position));
  }

  public int getCourse() {
    return StationJNI.getCourse(jniCPtr);
  }

  public void setCourse(int course) {
    StationJNI.setCourse(jniCPtr, course);
  }

  public boolean isVisited() {
    return StationJNI.isVisited(jniCPtr);
  }

  public void setVisited(boolean isVisited) {
    StationJNI.setVisited(jniCPtr, isVisited);
  }

  public boolean isSkipped() {
    return StationJNI.isSkipped(jniCPtr);
  }

  public void setSkipped(boolean isSkipped) {
    StationJNI.setSkipped(jniCPtr, isSkipped);
  }

  public long getTimeToTarget() {
    return StationJNI.getTimeToTarget(jniCPtr);
  }

  public void setTimeToTarget(long time) {
    StationJNI.setTimeToTarget(jniCPtr, time);
  }

  public int getId() {
    return StationJNI.getId(jniCPtr);
  }

  /**
   * Protected, so only this package or subclasses can renumber a station; the Parcel constructor
   * uses it to restore the stored id.
   */
  protected void setId(int id) {
    StationJNI.setId(jniCPtr, id);
  }

  public int getGuidanceType() {
    return StationJNI.getGuidanceType(jniCPtr);
  }

  public RetractionReason getRetractionReason() {
    return RetractionReason.fromNative(StationJNI.getRetractionReason(jniCPtr));
  }

  public void setLocationId(String id) {
    StationJNI.setLocationId(jniCPtr, id);
  }

  public String getLocationId() {
    return StationJNI.getLocationId(jniCPtr);
  }
  
  /**
   * Reads fields in exactly the order writeToParcel writes them: course, favorite name, three
   * flags, name, position, visited, id, image, skipped, time. Changing one side without the other
   * shifts every later read. Booleans travel as single bytes, with 1 for true. Location id,
   * guidance type and retraction reason are not part of the parcel.
   */
  public Station(Parcel in){
      this();
      this.setCourse(in.readInt());       
      this.setFavoriteName(in.readString());
      this.setIsFavorite(in.readByte() == 1);         
      this.setIsHome(in.readByte() == 1);
      this.setIsOffice(in.readByte() == 1);
      this.setName(in.readString());
      this.setPosition((Position)in.readParcelable(Position.class.getClassLoader()));
      this.setVisited(in.readByte() == 1);
      this.setId(in.readInt());
      this.setImage(in.readString());
      this.setSkipped(in.readByte() == 1);
      this.setTimeToTarget(in.readLong());        
  }

@Override
public int describeContents() {
	return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(this.getCourse());        
	dest.writeString(this.getFavoriteName());
	dest.writeByte((byte) (this.isFavorite() ? 1 : 0));
	dest.writeByte((byte) (this.isHome() ? 1 : 0));
	dest.writeByte((byte) (this.isOffice() ? 1 : 0));
	dest.writeString(this.getName());
	// The position is nested as its own Parcelable and read back with Position's class loader.
	dest.writeParcelable(this.getPosition(), 0);
	dest.writeByte((byte) (this.isVisited() ? 1 : 0));
	dest.writeInt(this.getId());
	dest.writeString(this.getImage());
	dest.writeByte((byte) (this.isSkipped() ? 1 : 0));
	dest.writeLong(this.getTimeToTarget());
	
}

	/**
	 * The Creator that instantiates and provides arrays of Station objects
	 */
	public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
		// Each parcel becomes a new Station that owns a freshly allocated native station.
		public Station createFromParcel(Parcel in) {
			return new Station(in);
		}

		public Station[] newArray(int size) {
			return new Station[size];
		}
	};
  
}
