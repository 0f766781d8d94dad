package io.fabric.sdk.android;

/**
 * Stand-in for the crash reporting kit's {@code io.fabric.sdk.android.Kit} (the library is not
 * served by any registry): the base type of the kits handed to {@link Fabric.Builder#kits}.
 */
public abstract class Kit {
}
