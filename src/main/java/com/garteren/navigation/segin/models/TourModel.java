/*
 * Wraps a native tour list built from a directory path. It exposes tours by index, a count,
 * reload, and lookup or deletion by file name. The methods also build file paths under that
 * directory. at() returns SeginTour wrappers with ownership false, so those tours stay owned by
 * the native model. The path constructor owns its native object, which delete() frees at most
 * once.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.segin.SeginTour;

import java.io.File;

public class TourModel {
    protected long jniCPtr;

    protected boolean jniCMemOwn;

    public TourModel(long cPtr, boolean cMemUndefined) {
        jniCMemOwn = cMemUndefined;
        jniCPtr = cPtr;
    }

    public TourModel(String bcrPath) {
        this(TourModelJNI.newTourModel(bcrPath), true);
    }

    public static long getCPtr(TourModel obj) {
        return obj == null ? 0 : obj.jniCPtr;
    }

    @Override
    protected void finalize() throws Throwable {
        delete();
        super.finalize();
    }

    public synchronized void delete() {
        if (jniCPtr != 0) {
            if (jniCMemOwn) {
                jniCMemOwn = false;
                TourModelJNI.deleteTourModel(jniCPtr);
            }
            jniCPtr = 0;
        }
    }

    /**
     * A 0 pointer means no tour at index i and becomes null.
     */
    public SeginTour at(int i) {
        long cPtr = TourModelJNI.at(jniCPtr, i);
        if (cPtr == 0) {
            return null;
        }
        return new SeginTour(cPtr, false);
    }

    public int count() {
        return TourModelJNI.count(jniCPtr);
    }

    /**
     * Reload may change the count, so indexes obtained earlier from at() or getPositionByFileName
     * should be fetched again.
     */
    public void reload() {
        TourModelJNI.reload(jniCPtr);
    }

    public void deleteByFileName(String filename) {
        TourModelJNI.deleteByFileName(jniCPtr, filename);
    }

    public int getPositionByFileName(String filename) {
        return TourModelJNI.getPositionByFileName(jniCPtr, filename);
    }

    /**
     * mkdirs also creates missing parent directories; its boolean result is ignored, so an
     * existing or uncreatable directory goes unreported.
     */
    public void recreateBcrPath() {
        File file = new File(getBcrPath());
        file.mkdirs();
    }

    public String getBcrPath() {
        return TourModelJNI.getBcrPath(jniCPtr);
    }

    /**
     * Joins the native base path and the file name, then makes it absolute. For example, base
     * "/data/tours" and "a.bcr" give "/data/tours/a.bcr".
     */
    public String getBcrPath(String filename) {
        File file = new File(getBcrPath(), filename);
        return file.getAbsolutePath();
    }
}
