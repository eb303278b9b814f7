// Stand-in for the OneSignal 3.x SDK's OneSignal init builder: does nothing; no push
// subscription is made and no notification is ever received.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private OneSignal() {}

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {}
    }
}
