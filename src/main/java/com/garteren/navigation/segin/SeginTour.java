/*
 * Wraps a native tour (a named, file-backed, ordered list of stations) held as a native pointer,
 * and forwards every operation to SeginTourJNI. Station accessors return Station wrappers built
 * with ownership false, so the native station memory stays with the tour. A zero pointer from the
 * native side is returned as null. Native memory is freed through the same ownership-flag and
 * delete pattern used by the other native wrappers.
 */
package com.garteren.navigation.segin;

import java.io.File;
import java.util.Calendar;

public class SeginTour {
	protected long jniCPtr;
	protected boolean jniCMemOwn;
	public SeginTour(long ptr, boolean mem) {
	    jniCMemOwn = mem;
	    jniCPtr = ptr;
	}
	public SeginTour(String _tourName) {
	    this(SeginTourJNI.newSeginTour(_tourName), true);
	}
	public static long getCPtr(SeginTour seg) {
	    return (seg == null) ? 0 : seg.jniCPtr;
	}
	protected void finalize() throws Throwable {
	    delete();
	    super.finalize();
	}
	/**
	 * Only an owning wrapper frees the native tour, but the pointer is zeroed either way, so
	 * repeated calls and the finalizer call have no further effect.
	 */
	public synchronized void delete() {
		if(jniCPtr != 0)
	    {
	        if (jniCMemOwn) {
	            jniCMemOwn = false;
	            SeginTourJNI.deleteSeginTour(jniCPtr);
	        }
	        jniCPtr = 0;
	    }
	}
	public String getName() {
	    return SeginTourJNI.getName(jniCPtr);
	}
	public String getFileName() {
		return SeginTourJNI.getFileName(jniCPtr);
	}
	public String getFileNameWithoutPath() {
		return new File(getFileName()).getName();
	}
	public String getProfileName() {
		return SeginTourJNI.getProfileName(jniCPtr);
	}
	/**
	 * Passes false so that deleting the returned Station never frees memory the tour still holds;
	 * a zero pointer from the native side yields null instead of a wrapper.
	 */
	public Station at(int idx) {
	  long p = SeginTourJNI.at(jniCPtr, idx);
	  if (p == 0)
		  return null;
	  return new Station(p, false);
	}

	public Station remainingTargetAt(int idx) {
		long p = SeginTourJNI.remainingTargetAt(jniCPtr, idx);
		if (p == 0)
			return null;
		return new Station(p, false);
	}
	public Station getStation(int number){
		long _val = SeginTourJNI.getStation(jniCPtr, number);
		if (_val == 0) {
			return null;
		}
		return new Station( _val, false);
	}
	public int countRemainingTargetStations() {
		return SeginTourJNI.countRemainingTargetStations(jniCPtr);
	}
	public int count() {
		return SeginTourJNI.count(jniCPtr);
	}
	public void deleteById(long id) {
		SeginTourJNI.deleteById(jniCPtr, id);
	}
	public void add(Station station) {
		SeginTourJNI.add(jniCPtr, Station.getCPtr(station));
	}

	public void setName(String tourName) {
		SeginTourJNI.setName(jniCPtr, tourName);
	}

	public void setFileName(String fName) {
		SeginTourJNI.setFileName(jniCPtr, fName);
	}
	public void save(String fName, boolean forceOverwrite) {
		SeginTourJNI.save(jniCPtr, fName, forceOverwrite);
	}
	public void save(boolean forceOverwrite) {
		SeginTourJNI.save2(jniCPtr, forceOverwrite);
	}
	public void reorder(int oldPos, int newPos) {
		SeginTourJNI.reorder(jniCPtr, oldPos, newPos);
	}
	/**
	 * The native value is taken as seconds since the Unix epoch and scaled to milliseconds for
	 * Calendar, e.g. 1000 becomes 1000000 ms.
	 */
	public Calendar getLastAccessTime() {
		long unixTime = SeginTourJNI.getLastAccessTimeUTC(jniCPtr);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(unixTime*1000);
		return c;
	}
	public void delete(int idx) {
		SeginTourJNI.delete(jniCPtr, idx);
	}
	public String toString() {
		 StringBuilder b = new StringBuilder();
		 b.append(this.getFileName());
		 b.append("-------------------\r\n");
		 b.append(this.getName());
		 b.append("\r\n");
		 // count() is called again on each pass, and at(i) makes one more native call per line.
		 for (int i =0; i < this.count(); i++) {
			 b.append("[");
			 b.append(this.at(i).getName());
			 b.append("]");
			 b.append("\r\n");
		 }
		 return b.toString();
	}
}
