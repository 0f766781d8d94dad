/*
 * Wraps a native search result history: size(), at() and add() forward the stored pointer to
 * SearchResultHistoryJNI. The class has no finalize() or delete(), so the wrapper never frees the
 * native history.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.sdk.SearchResult;

public class SearchResultHistory {
    protected long jniCPtr;

    protected boolean jniCMemOwn;

    public SearchResultHistory(long cPtr, boolean cMemUndefined) {
        jniCMemOwn = cMemUndefined;
        jniCPtr = cPtr;
    }

    public static long getCPtr(SearchResultHistory obj) {
        return obj == null ? 0 : obj.jniCPtr;
    }

    public long size() {
        return SearchResultHistoryJNI.size(jniCPtr);
    }

    public SearchResult at(long i) {
        long cPtr = SearchResultHistoryJNI.at(jniCPtr, i);
        // The wrapper is created with ownership false, so deleting it does not free the entry held
        // by the history.
        return cPtr == 0 ? null : new SearchResult(cPtr, false);
    }

    public void add(SearchResult searchResult) {
        SearchResultHistoryJNI.add(jniCPtr, SearchResult.getCPtr(searchResult));
    }
}
