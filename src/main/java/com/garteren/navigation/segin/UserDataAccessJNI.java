/*
 * Native access to stored user data: destinations, input search results and key/value entries, all
 * passed as native addresses. Adding a destination or a search result throws the checked
 * DiskFullException.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.exception.DiskFullException;

/** Native functions of the engine behind segin.UserDataAccess. */
public class UserDataAccessJNI {
	public final static native void deleteUserDataAccess(long self);
	/**
	 * The counts are long values, but the getters below take an int id.
	 */
	public final static native long getDestinationCount(long self);
	public final static native long getFavoriteDestinationCount(long self);
	/**
	 * Callers must handle DiskFullException here and in addInputSearchResult.
	 */
	public final static native void addDestination(long self, long destinationPtr) throws DiskFullException;
	public final static native long getHomeDestination(long self);
	public final static native long getOfficeDestination(long self);
	/**
	 * The id indexes the destinations, and getFavoriteDestination indexes the favourites the same
	 * way.
	 */
	public final static native long getDestination(long self, int id);
	public final static native long getFavoriteDestination(long self, int id);
	public final static native void modifyDestinationState(long self, long destinationPtr);
	public final static native void deleteDestination(long self, long destinationPtr);
	public final static native void resetNavigationCounter(long self, long destinationPtr);
	public final static native void resetNavigationCounterOfAllDestinations(long self);
	public final static native void deleteAllNonSpecialDestinations(long self);
	/**
	 * The count and the getter below take the same filters, so use the same values when reading
	 * the results counted here.
	 */
	public final static native int getInputSearchResultCount(long self, int type, String country, String postal, String city, String quarter);
	public final static native long getInputSearchResult(long self, int id, int type, String country, String postal, String city, String quarter);
	public final static native void addInputSearchResult(long self, long resultPtr) throws DiskFullException;
	/**
	 * The entry is passed as an address; getValueByKey reads one back by key and int id.
	 */
	public final static native void addValueByKey(long self, long key_valuePtr);
	public final static native long getValueByKey(long self, String key, int id);
}
