package com.garteren.navigation.segin.addons.arrivalboard;

import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Station;

/**
 * Java wrapper around a native location object; the native pointer is held in jniCPtr and freed
 * only when jniCMemOwn is set.
 */
public class Location {
    private long jniCPtr;
	private boolean jniCMemOwn;
	
	Location(long ptr, boolean memOwn) {
		jniCMemOwn = memOwn;
		jniCPtr = ptr;
	}

	public static long getCPtr(Location pObj){
		return (pObj == null) ? 0 : pObj.jniCPtr;
	}
	
	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}
	
	/**
	 * Clears the ownership flag before the native delete and zeroes the pointer, so a second call
	 * does nothing.
	 */
	private synchronized void delete(){
		if(jniCPtr != 0) {
			if(jniCMemOwn) {
				jniCMemOwn = false;
				LocationJNI.deleteLocation(jniCPtr);
			}
			jniCPtr = 0;
		}
	}
	
	/**
	 * Two locations are identical if their Ids are identical
	 * 
	 * @param o Other object
	 * @return True if the objects were equal
	 */
	@Override
	public boolean equals(Object o) {
		// Equality compares location ids only, so two wrappers of different native objects with
		// the same id are equal.
		if (o instanceof Location) {
			return ((Location) o).getLocationId().equals(getLocationId());
		} else {
			return super.equals(o);
		}
	}
	
	/**
	 * @return Name of the location
	 */
	public String getName() {
		return LocationJNI.getName(jniCPtr);
	}
	
	
	/**
	 * @return Id of the location
	 */
	public String getLocationId() {
		return LocationJNI.getLocationId(jniCPtr);
	}

    /**
     * @return Address of the location, or null if there is none
     */
    public Address getAddress() {
        long address = LocationJNI.getAddress(jniCPtr);
        if (address == 0)
            return null;
        else
            return new Address(address, false);
    }

    /**
     * Builds a Station from the name, id and position; the position is null when the native side
     * has none.
     */
    public Station toStation() {
		Station s = new Station();
		s.setPosition(getPosition());
		s.setName(getName());
		s.setLocationId(getLocationId());

		return s;
	}

	/**
	 * @return Position of destination
	 */
	private Position getPosition() {
		long pos =  LocationJNI.getPosition(jniCPtr);
		if(pos == 0)
			return null;
		else
			return new Position(pos, false);
	}
	
	/**
	 * Locations from arrivalboard services can have custom data 
	 * represented by key-value, i.e. {"model": "..."}
	 */
	public int countCustomDataFields() {
		return LocationJNI.countCustomDataFields(jniCPtr);
	}
	
	/**
	 * @param i Index of the custom data field
	 * @return The custom data
	 */
	public CustomDataField getCustomDataField(int i) {
		long customDataField = LocationJNI.getCustomDataField(jniCPtr, i);
		if(customDataField == 0)
	        return null;
	    else
	        return new CustomDataField(customDataField); 
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();

		result.append("Name:");
		result.append(getName());
		result.append(", CustomDataFields: [");

		// Each loop step goes back to native code for the count and the field.
		for (int i = 0; i < countCustomDataFields(); i++) {
			CustomDataField field =  getCustomDataField(i);

			result.append(field.getName());
			result.append("=");
			result.append(field.getValue());
			result.append(", ");
		}

		result.append("]");
		return result.toString();
	}

	/** 
	 * Validation of user input, i.e. a mandatory custom data field can be 
	 * validated in order to ensure correct input 
	 * 
	 * @return true if all input is valid
	 */
	public boolean validate() {
		// Stops at the first field that fails validation; a location with no custom fields always
		// validates.
		for (int i = 0; i < countCustomDataFields(); i++) {
			 
			 if(getCustomDataField(i).validate() == false)
				 return false;
		}
		return true;
	}

}
