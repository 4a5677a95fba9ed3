package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric), which no registry
 * serves. A plain stand-in: it starts no kit, records nothing and sends nothing.
 */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
