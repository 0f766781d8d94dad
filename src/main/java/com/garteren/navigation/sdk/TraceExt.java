/*
 * Wraps a native trace record and exposes its point list and guidance kind through static JNI
 * calls keyed by jniCPtr. The point list read back is cached in pointsBuffer, which is replaced
 * only when native code reports a different array address.
 */
package com.garteren.navigation.sdk;

/** Class representing extended informations of the current trace

*/
public class TraceExt extends NativeObject {
	public TraceExt() {
		super();
	}

	/** Positionlist of the current trace */
	public NativeArray<Position> getPoints() {
		// While the native array address stays the same, the same wrapper is returned each time. A
		// new address replaces the wrapper with one whose parent is this trace.
		long ptr = getPoints(jniCPtr);
		if (NativeArray.getCPtr(pointsBuffer) != ptr) {
			pointsBuffer = new NativeArray<Position>(ptr, this, Position.class);
		}
		return pointsBuffer;
	}

	public void setPoints(NativeArray<Position> value) {
		if (NativeArray.getCPtr(pointsBuffer) != NativeArray.getCPtr(value)) {
			// The first element's address and the size are handed to native code, so value must
			// hold at least one element. Passing the cached array itself writes nothing.
			long cPtr = Position.getCPtr(value.get(0));
			setPoints(jniCPtr, cPtr, value.size());
		}
	}

	/** The type of the calculated trace */
	public GuidanceKind getGuidanceKind() {
		// A linear scan matches the native id against each constant's id, and any id that matches
		// none yields ERROR.
		for (int i = 0; i < GuidanceKind.values().length; ++i)
			if (getGuidanceKind(jniCPtr) == GuidanceKind.values()[i].getId())
				return GuidanceKind.values()[i];
		return GuidanceKind.ERROR;

	}

	public void setGuidanceKind(GuidanceKind value) {
		// ERROR is never written, so setting it leaves the native kind unchanged.
		if (value != GuidanceKind.ERROR)
			setGuidanceKind(jniCPtr, value.getId());
	}

	private NativeArray<Position> pointsBuffer;

	public TraceExt(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	public TraceExt(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}

	private static native int getGuidanceKind(long jniCPtr);

	private static native long getPoints(long jniCPtr);

	private static native void setPoints(long jniCPtr, long ptr, int size);

	private static native void setGuidanceKind(long jniCPtr, int value);

	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);

}
