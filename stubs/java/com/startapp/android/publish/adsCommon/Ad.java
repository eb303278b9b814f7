// Stand-in for the StartApp SDK's Ad: an empty base class; no ad is ever displayed.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
