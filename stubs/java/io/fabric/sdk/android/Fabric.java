// Stand-in for Fabric's Fabric entry point: with() does nothing and returns a dummy instance.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {}

    /**
     * Kits are ignored, unlike Fabric, which starts each kit.
     */
    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
