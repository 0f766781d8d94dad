package com.garteren.navigation.sdk;

/** One town, street or house number hit of the address search. */
public class SearchResult extends NativeObject {

	/**
	 * This caches the position view, which is replaced only when the native address changes.
	 */
	private Position positionBuffer;

	public SearchResult() {
		super();
	}

	public SearchResult(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	public SearchResult(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}

	public static long getCPtr(SearchResult obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	public String getName() {
		return getName(jniCPtr);
	}

	/** The position of the hit; the native memory belongs to this result. */
	public Position getPosition() {
		long ptr = getPosition(jniCPtr);
		if (Position.getCPtr(positionBuffer) != ptr) {
			// A 0 address gives null instead of a view onto nothing. While the address stays 0 and
			// the buffer stays null, the check above is false and null is returned again.
			positionBuffer = ptr == 0 ? null : new Position(ptr, this);
		}
		return positionBuffer;
	}

	/** The kind of the hit; an id with no matching constant yields ERROR. */
	public SearchKind getKind() {
		int kind = getKind(jniCPtr);
		// A linear search is needed because ids are not ordinals: ERROR has id -1 but ordinal 0.
		for (int i = 0; i < SearchKind.values().length; ++i)
			if (kind == SearchKind.values()[i].getId())
				return SearchKind.values()[i];
		return SearchKind.ERROR;
	}

	public void setKind(SearchKind value) {
		setKind(jniCPtr, value.getId());
	}

	/** Sets the country code of the hit. */
	public void setCC(int value) {
		setCC(jniCPtr, value);
	}

	public String toString() {
		return getName();
	}

	private static native String getName(long jniCPtr);
	private static native long getPosition(long jniCPtr);
	private static native int getKind(long jniCPtr);
	private static native void setKind(long jniCPtr, int value);
	private static native void setCC(long jniCPtr, int value);

	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}
