package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK's kit base class (io.fabric.sdk.android.Kit), which no registry
 * serves. It only lets Fabric.with take the kits handed to it.
 */
public abstract class Kit {
}
