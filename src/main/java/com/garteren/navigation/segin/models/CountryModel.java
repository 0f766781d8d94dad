/*
 * Wraps a native country list with a selection, frees the native object on delete or finalization
 * when it owns it, and notifies registered listeners after updateCountries refreshes the list. It
 * also classifies integer country codes, for instance which ones use miles.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.segin.Country;

import java.util.HashSet;
import java.util.Set;

public class CountryModel {
    private long jniCPtr;
	private boolean jniCMemOwn;
	
	public CountryModel(long ptr, boolean memOwn) {
		jniCMemOwn = memOwn;
		jniCPtr = ptr;
	}
	/**
	 * Creates a native model and owns it, so delete frees it.
	 */
	public CountryModel() {
		this(CountryModelJNI.newCountryModel(), true);
	}
	public static long getCPtr(CountryModel pObj){
		return (pObj == null) ? 0 : pObj.jniCPtr;
	}
	
	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}
	/**
	 * Clearing the flag before the native delete and zeroing the pointer mean repeated calls,
	 * including the one from finalize, free the object at most once.
	 */
	public synchronized void delete(){
		if(jniCPtr != 0) {
			if(jniCMemOwn) {
				jniCMemOwn = false;
				
				CountryModelJNI.deleteCountryModel(jniCPtr);
			}
			jniCPtr = 0;
		}
	}
	
	public void updateCountries() {
		CountryModelJNI.updateCountries(jniCPtr);
		// Listeners run synchronously after the native refresh, in HashSet order rather than
		// registration order.
		for (OnCountriesChangedListener listener : mCountriesChangedListener)
			listener.onCountriesChanged();

	}
	public int count() {
		return CountryModelJNI.count(jniCPtr);
    }
	public int getSelected() {
		return CountryModelJNI.getSelected(jniCPtr);
    }
	public void select(int idx) {
		CountryModelJNI.select(jniCPtr, idx);
    }
	public Country getCountry(int idx) {
		long c = CountryModelJNI.getCountry(jniCPtr, idx);
		if(c == 0)
			return null;
		else
			return new Country(c, false);
    }


	public boolean countryUsesMiles(int cc) {
		// Example: 44 gives true; 120 gives true through ccIsInUS; 205 gives false, because
		// ccIsInCA is not consulted.
		return ((cc == 44) || ccIsInUS(cc));

	}

	public interface OnCountriesChangedListener {
		public void onCountriesChanged();
	}

	/**
	 * A set, so registering the same listener twice keeps one entry.
	 */
	private Set<OnCountriesChangedListener> mCountriesChangedListener = new HashSet<OnCountriesChangedListener>();

	public void addCountriesChangedListener(OnCountriesChangedListener listener) {
		mCountriesChangedListener.add(listener);
	}

	public void removeCountriesChangedListener(OnCountriesChangedListener listener) {
		mCountriesChangedListener.remove(listener);
	}

	public boolean ccIsInCA(int cc) {
        // Both bounds are exclusive, so codes 201 to 214 match.
        return ((200 < cc) && (cc < 215));
    }

	public boolean ccIsInMX(int cc) {
        return (752 == cc);
    }

	public boolean ccIsInUS(int cc) {
        // Both bounds are exclusive, so codes 101 to 156 match.
        return ((100 < cc) && (cc < 157));
    }
}
