package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.exception.DiskFullException;

/**
 * Base for the town and street search models. It has no finalize(), and its delete() frees nothing,
 * so freeing the native object is left to subclasses. Fields are protected for that reason.
 */
public class SearchModel {
    protected long jniCPtr;

    protected boolean jniCMemOwn;

    /**
     * cMemUndefined is stored as the ownership flag used by subclass delete().
     */
    public SearchModel(long cPtr, boolean cMemUndefined) {
        jniCMemOwn = cMemUndefined;
        jniCPtr = cPtr;
    }

    public static long getCPtr(SearchModel obj) {
        return obj == null ? 0 : obj.jniCPtr;
    }

    /**
     * Drops the pointer; the engine has no destructor for the base model, it keeps the models it
     * hands out.
     */
    public synchronized void delete() {
        jniCPtr = 0;
    }

    public SearchResult getResult(int i) {
        long cPtr = SearchModelJNI.getResult(jniCPtr, i);
        // Zero becomes null. A non-zero result is owned by the returned wrapper.
        return cPtr == 0 ? null : new SearchResult(cPtr, true);
    }

    public boolean isEmpty() {
        // Count 0 or below means no results.
        return count() <= 0;
    }

    public int count() {
        return SearchModelJNI.count(jniCPtr);
    }

    public String getRequest() {
        return SearchModelJNI.getRequest(jniCPtr);
    }

    public int getMaxSearchResults() {
        return SearchModelJNI.getMaxSearchResults(jniCPtr);
    }

    public void setMaxSearchResults(int i) {
        SearchModelJNI.setMaxSearchResults(jniCPtr, i);
    }

    public int getSelectedIndex() {
        return SearchModelJNI.getSelectedIndex(jniCPtr);
    }

    public void setSelectedIndex(int i) {
        SearchModelJNI.setSelectedIndex(jniCPtr, i);
    }

    public void deleteSearchResult() {
        SearchModelJNI.deleteSearchResult(jniCPtr);
    }

    public void search(String text, SearchResultHistory history, ProcessObserver obs) {
        SearchModelJNI.search(jniCPtr, text, SearchResultHistory.getCPtr(history), ProcessObserver.getCPtr(obs));
    }

    /**
     * The native call may signal a full disk through DiskFullException.
     */
    public void writeSelection(SearchResultHistory history) throws DiskFullException {
        SearchModelJNI.writeSelection(jniCPtr, SearchResultHistory.getCPtr(history));
    }

    public SearchModelType getType() {
        // Calls the native getType once per enum value. If no id matches, the method returns
        // ERROR.
        for (int i = 0; i < SearchModelType.values().length; i++) {
            if (SearchModelJNI.getType(jniCPtr) == SearchModelType.values()[i].getId()) {
                return SearchModelType.values()[i];
            }
        }
        return SearchModelType.ERROR;
    }

    public boolean useShortCut() {
        return SearchModelJNI.useShortCut(jniCPtr);
    }
}
