/*
 * Extends SearchModel, inheriting its result, count and selection calls on the same native
 * pointer, and adds a street search scoped to a town plus a two-result writeSelection. It supplies
 * the finalize() and the freeing delete() that the base class lacks.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.ProcessObserver;

public class StreetSearchModel extends SearchModel {
    public StreetSearchModel(long cPtr, boolean cMemUndefined) {
        super(cPtr, cMemUndefined);
    }

    /**
     * Hides the base getCPtr and returns the same field; a null argument gives 0.
     */
    public static long getCPtr(StreetSearchModel obj) {
        return obj == null ? 0 : obj.jniCPtr;
    }

    @Override
    protected void finalize() throws Throwable {
        delete();
        super.finalize();
    }

    /**
     * Replaces the base delete(), which only drops the pointer, so an owned native street model is
     * actually freed, once.
     */
    public synchronized void delete() {
        if (jniCPtr != 0) {
            if (jniCMemOwn) {
                jniCMemOwn = false;
                StreetSearchModelJNI.deleteStreetSearchModel(jniCPtr);
            }
            jniCPtr = 0;
        }
    }

    public StreetSearchModel() {
        this(StreetSearchModelJNI.newStreetSearchModel(), true);
    }

    /**
     * A null town or observer is passed as pointer 0.
     */
    public void search(String streetName, SearchResult town, ProcessObserver obs) {
        StreetSearchModelJNI.search(jniCPtr, streetName, SearchResult.getCPtr(town), ProcessObserver.getCPtr(obs));
    }

    public void writeSelection(SearchResult town, SearchResult street) {
        StreetSearchModelJNI.writeSelection(jniCPtr, SearchResult.getCPtr(town), SearchResult.getCPtr(street));
    }
}
