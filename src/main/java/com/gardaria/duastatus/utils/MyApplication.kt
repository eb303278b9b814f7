package com.gardaria.duastatus.utils

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.onesignal.OneSignal

class MyApplication : Application() {
    override fun onCreate() {
        MultiDex.install(this)
        super.onCreate()

// OneSignal Initialization
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true).init()
    }

    // One request queue for the whole app: every request shares its threads instead of starting
    // a queue of its own, and none holds an activity.
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed here, before any class from a secondary dex is loaded; the
        // later call in onCreate repeats it.
        MultiDex.install(this)
        // Set before onCreate runs, so instance is usable from then on; reading it earlier throws
        // because it is lateinit.
        instance = this
    }

    companion object {
        lateinit var instance: MyApplication
            private set
    }
}
