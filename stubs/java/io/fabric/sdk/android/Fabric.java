package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash reporting kit's {@code io.fabric.sdk.android.Fabric} (the library is not
 * served by any registry). Starting it does nothing: no report is collected or sent.
 */
public class Fabric {

	private Fabric() {
	}

	/**
	 * Starts the kits; the stand-in starts nothing.
	 * @param fabric The configuration built by a {@link Builder}.
	 * @return the configuration.
	 */
	public static Fabric with(Fabric fabric) {
		return fabric;
	}

	/**
	 * Builds a configuration.
	 */
	public static class Builder {

		/**
		 * @param context The application context.
		 */
		public Builder(Context context) {
		}

		/**
		 * @param kits The kits to start.
		 * @return this builder.
		 */
		public Builder kits(Kit... kits) {
			return this;
		}

		/**
		 * @param appIdentifier The application id reported with the crashes.
		 * @return this builder.
		 */
		public Builder appIdentifier(String appIdentifier) {
			return this;
		}

		/**
		 * @return the configuration.
		 */
		public Fabric build() {
			return new Fabric();
		}
	}
}
