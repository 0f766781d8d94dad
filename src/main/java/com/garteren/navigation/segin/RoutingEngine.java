/*
 * Wraps a native routing engine handle with the same ownership and delete rules as ProfileManager.
 * It turns the engine's native ID into a localized display name through string resources.
 */
package com.garteren.navigation.segin;

import android.content.Context;

import com.garteren.navigator.app.R;

public class RoutingEngine {
	private long jniCPtr;
	private boolean jniCMemOwn;

	public RoutingEngine(long sourceCPtr, boolean destCMemOwn) {
		jniCMemOwn = destCMemOwn;
		jniCPtr = sourceCPtr;
	}

	public static long getCPtr(RoutingEngine routingEngine) {
		return (routingEngine == null) ? 0 : routingEngine.jniCPtr;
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
				RoutingEngineJNI.deleteRoutingEngine(jniCPtr);
			}
			jniCPtr = 0;
		}
	}

	public enum Type {
		CLASSIC(R.string.dlg_settings_routing_engine_classic),
		XSERVER(R.string.dlg_settings_routing_engine_xserver),
		KIT(R.string.dlg_settings_routing_engine_kit);

		Type(int nameId) {
			this.nameId = nameId;
		}

		public String getName(Context context) {
			return context.getResources().getString(nameId);
		}

		private int nameId;
	}

	public String getName(Context context) {
		// The native ID is used as an index into the declaration order of Type, so 0 is CLASSIC, 1
		// is XSERVER and 2 is KIT; any other ID throws ArrayIndexOutOfBoundsException.
		Type type = Type.values()[RoutingEngineJNI.getID(jniCPtr)];
		return type.getName(context);
	}
}
