// Stand-in for the Crashlytics kit: does nothing; no crash report is ever sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {}
}
