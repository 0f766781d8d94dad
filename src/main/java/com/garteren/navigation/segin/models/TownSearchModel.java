/*
 * Extends SearchModel with a town search keyed by a short sub-search id and a writeSelection that
 * records a town with a short search type. It reuses the base class's result, count and selection
 * calls, and adds the finalize() and freeing delete() the base omits, so an owned native town
 * model is released once.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.ProcessObserver;

public class TownSearchModel extends SearchModel {
    public TownSearchModel(long cPtr, boolean cMemUndefined) {
        super(cPtr, cMemUndefined);
    }

    public static long getCPtr(TownSearchModel obj) {
        return obj == null ? 0 : obj.jniCPtr;
    }

    @Override
    protected void finalize() throws Throwable {
        delete();
        super.finalize();
    }

    /**
     * Overrides the base delete(), which only drops the pointer, to free the native model when
     * owned.
     */
    public synchronized void delete() {
        if (jniCPtr != 0) {
            if (jniCMemOwn) {
                jniCMemOwn = false;
                TownSearchModelJNI.deleteTownSearchModel(jniCPtr);
            }
            jniCPtr = 0;
        }
    }

    public TownSearchModel() {
        this(TownSearchModelJNI.newTownSearchModel(), true);
    }

    /**
     * A null observer reaches native code as pointer 0.
     */
    public void search(String townName, short subSearchId, ProcessObserver obs) {
        TownSearchModelJNI.search(jniCPtr, townName, subSearchId, ProcessObserver.getCPtr(obs));
    }

    public void writeSelection(SearchResult town, short searchType) {
        TownSearchModelJNI.writeSelection(jniCPtr, SearchResult.getCPtr(town), searchType);
    }
}
