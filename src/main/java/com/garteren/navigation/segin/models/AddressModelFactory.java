/*
 * Wraps a native factory that hands out address search models, each as a non-owning SearchModel
 * around a native pointer. The current model, the model of a type and the search history each keep
 * the last wrapper created and return it again while native code returns the same pointer, so
 * repeated calls give the same Java object; a zero pointer gives null.
 */
package com.garteren.navigation.segin.models;

import java.util.ArrayList;

public class AddressModelFactory {
    private long jniCPtr;
	private boolean jniCMemOwn;
	
	public AddressModelFactory(long ptr, boolean memOwn) {
		jniCMemOwn = memOwn;
		jniCPtr = ptr;
	}

	public static long getCPtr(AddressModelFactory pObj){
		return (pObj == null) ? 0 : pObj.jniCPtr;
	}
	
	private SearchModel currentSearchModel;
	/**
	 * Example: while native code keeps returning pointer P, the cached wrapper for P comes back;
	 * once it returns another pointer Q, a new wrapper for Q replaces the cache.
	 */
	public SearchModel getCurrentSearchModel() {
		long sm = AddressModelFactoryJNI.getCurrentSearchModel(jniCPtr);
		if (SearchModel.getCPtr(currentSearchModel) == sm) {
			return currentSearchModel;
		} else if (sm != 0)
			{
				currentSearchModel = new SearchModel(sm, false);
				return currentSearchModel;
			}
		else
			return null;
	}
	public void setCurrentSearch(SearchModel model) {
		AddressModelFactoryJNI.setCurrentSearch(jniCPtr, SearchModel.getCPtr(model));
	}
	public ArrayList<SearchModel> getNextModel() {
		ArrayList<SearchModel> models = new ArrayList<SearchModel>();
		// Each pointer gets a fresh non-owning wrapper, so no caching applies and two calls never
		// return the same objects.
		for (long model : AddressModelFactoryJNI.getNextModel(jniCPtr)) {
			models.add(new SearchModel(model, false));
		}
		return models;
	}

	private SearchModel searchModelBuffer;

	/**
	 * searchModelBuffer is a single slot for all types: asking for type A, then B, replaces A's
	 * wrapper, so a later request for A builds a new one.
	 */
	public SearchModel getSearchModelOfType(SearchModelType type) {
		long sm =  AddressModelFactoryJNI.getSearchModelOfType(jniCPtr, type.getId());
		if (SearchModel.getCPtr(searchModelBuffer) == sm) {
			return searchModelBuffer;
		} else if (sm != 0) {
			searchModelBuffer = new SearchModel(sm, false);
			return searchModelBuffer;
		} else
			return null;
	}

	private SearchResultHistory searchResultHistory;

	public SearchResultHistory getSearchHistory() {
		long sm =  AddressModelFactoryJNI.getSearchHistory(jniCPtr);
		if (SearchResultHistory.getCPtr(searchResultHistory) == sm) {
			return searchResultHistory;
		} else if (sm != 0) {
			searchResultHistory = new SearchResultHistory(sm, false);
			return searchResultHistory;
		} else
			return null;
	}

	public void goBackInModelHistory() {
		AddressModelFactoryJNI.goBackInModelHistory(jniCPtr);
	}

	public void reset() {
		AddressModelFactoryJNI.reset(jniCPtr);
	}
}
