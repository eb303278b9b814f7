// Stand-in for the StartApp SDK's StartAppSDK: initialisation does nothing; no ad is ever displayed.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {}

    public static void init(Context context, String appId, boolean returnAds) {}
}
