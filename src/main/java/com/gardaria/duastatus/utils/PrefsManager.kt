/*
 * Wraps one SharedPreferences file named STATUS behind a lazily created singleton. getOrCreate
 * must run first: it keeps the context and opens the file and its editor in companion fields.
 * Until then those fields are null, so puts do nothing and gets throw. Each put writes through the
 * one shared editor and commits at once. loadValues copies stored values into companion fields for
 * other code to read.
 */
package com.gardaria.duastatus.utils

import android.content.Context
import android.content.SharedPreferences

// Singleton class to store data into Preferences
class PrefsManager {

    companion object {
        // Singleton object
        var instance: PrefsManager? = null
        var preferences: SharedPreferences? = null
        var editor: SharedPreferences.Editor? = null
        var context: Context? = null
        // Name of the shared preferences file
        val prefName = "STATUS"
        private val registrationKey = "RegistrationStatus"
        val rateusCountKey = "RateusCount"
        val rateusKey = "isRateus"
        private val fcmTokenKey = "fcmToken"
        val currDateKey = "currDate"
        val tokenKey = "tokan"
        val firstKey = "first"
        // Declare all the variables of Preferences
        private var registrationStatus: Boolean? = null
        var rateusCount: Int = 0
        var rateusFlag: Boolean? = false
        private var fcmToken: String? = null
        var firstCount: Int = 0

        // Get or create the instance of Preferences
        fun getOrCreate(c: Context): PrefsManager {
            // Only the first call's context is kept. Later calls return the existing instance
            // whatever context they pass.
            if (instance == null) {
                context = c
                preferences = context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                editor = preferences?.edit()
                instance = PrefsManager()
            }
            return instance!!
        }
    }

    // Put Values into Shared Preferences
    fun putString(key: String, value: String) {
        editor?.putString(key, value)
        // commit writes synchronously, so each put blocks until the value is on disk.
        editor?.commit()
    }

    fun putBoolean(key: String, value: Boolean?) {
        // A null value throws NullPointerException here before anything is stored.
        editor?.putBoolean(key, value!!)
        editor?.commit()
    }

    fun putInt(key: String, value: Int) {
        editor?.putInt(key, value)
        editor?.commit()
    }

    fun getString(key: String, defVal: String): String {
        // If getOrCreate has not run, preferences is null and the !! throws NullPointerException
        // instead of returning defVal.
        return preferences?.getString(key, defVal)!!
    }

    fun getBoolean(key: String, defVal: Boolean): Boolean {
        return preferences?.getBoolean(key, defVal)!!
    }

    fun getInt(key: String, defVal: Int): Int {
        return preferences?.getInt(key, defVal)!!
    }

    fun loadValues() {
        // Keys that were never written yield the defaults. For example, a fresh install gives
        // registrationStatus false, rateusCount 0, fcmToken empty and firstCount 0.
        registrationStatus = getBoolean(registrationKey, false)
        rateusCount = getInt(rateusCountKey, 0)
        rateusFlag = getBoolean(rateusKey, false)  // Initialize rateusFlag
        fcmToken = getString(fcmTokenKey, "")
        firstCount = getInt(firstKey, 0)
    }

}
