package com.gardaria.duastatus.utils

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.onesignal.OneSignal

class MyApplication : Application() {
    override fun onCreate() {
        MultiDex.install(this)
        super.onCreate()

// OneSignal Initialization
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true).init()
    }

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
