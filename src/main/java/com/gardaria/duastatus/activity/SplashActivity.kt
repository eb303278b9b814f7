/*
 * Start screen that sets up global configuration and then opens HomeActivity. onCreate initializes
 * crash reporting and the ad SDKs and takes AppConfig.baseUrl from the native library. It then
 * decides where the secure token comes from: if the stored date string equals today's, the token
 * is read from PrefsManager; otherwise fetchUserData reads it from the "users" node of the
 * Firebase database and stores it with today's date. Each path checks permissions and requests
 * them when one is missing. Every path then reaches scheduleHome, which shows a StartApp ad after
 * half a second and moves to HomeActivity once the ad is hidden or not shown.
 */
package com.gardaria.duastatus.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager.LayoutParams
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.gardaria.duastatus.R
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.PrefsManager
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import io.fabric.sdk.android.Fabric
import java.text.SimpleDateFormat
import java.util.Date

class SplashActivity : AppCompatActivity() {
    var appContext: Context? = null
    var prefs: PrefsManager? = null
    private var usersRef: DatabaseReference? = null
    private var database: FirebaseDatabase? = null
    private var permissions: Array<String>? = null
    var currentDate: String? = null
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this screen's own request.
     */
    private val permissionRequestCode = 111
    /**
     * Implemented in native-lib; its result becomes AppConfig.baseUrl.
     */
    external fun stringFromJNI(): String
    companion object {
        init {
            // The companion's init runs when the class is initialized, so the library is loaded
            // before onCreate can call stringFromJNI.
            System.loadLibrary("native-lib")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView, which comes
        // later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN)
        appContext = this
        Fabric.with(appContext, Crashlytics())
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false)
        // Turns off StartApp's own splash ad; the ad is shown later by scheduleHome.
        StartAppAd.disableSplash()
        setContentView(R.layout.activity_splash)
        // Must run before any request, since every endpoint URL starts with AppConfig.baseUrl.
        AppConfig.baseUrl = stringFromJNI()
        MobileAds.initialize(this, AppConfig.appId)
        prefs = PrefsManager.getOrCreate(appContext!!)
        prefs?.loadValues()
        database = FirebaseDatabase.getInstance()
        usersRef = database?.getReference("users")
        permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest
                .permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // Dates are compared as plain dd/MM/yyyy strings, so the token is fetched again once per
        // calendar day, as the device's clock and zone see it.
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy")
        currentDate = dateFormatter.format(Date())
        // On a first run nothing is stored, so the default never equals today's string and the
        // database is read.
        if (prefs?.getString(PrefsManager.currDateKey, "01/01/2000")?.equals(currentDate)!!) {
            AppConfig.secureToken = prefs?.getString(PrefsManager.tokenKey, "tokan")!!
            if (hasAllPermissions()) scheduleHome()
            else ActivityCompat.requestPermissions(this, permissions!!, permissionRequestCode)
        } else fetchUserData()
    }

    private fun fetchUserData() {
        usersRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The token is the snapshot text without its first 7 characters and its last one
                AppConfig.secureToken = dataSnapshot.getValue().toString().subSequence(7, dataSnapshot.getValue().toString().length - 1).toString()
                // The same text is stored under tokenKey: a 20-character text yields characters 7
                // to 18, which is twelve characters. An 8-character text yields an empty token,
                // and a shorter one throws.
                prefs?.putString(PrefsManager.tokenKey, dataSnapshot.getValue().toString().subSequence(7, dataSnapshot.getValue().toString().length - 1).toString())
                // Storing today's date lets a later start on the same day skip the database.
                prefs?.putString(PrefsManager.currDateKey, currentDate!!)
                if (hasAllPermissions()) scheduleHome()
                else ActivityCompat.requestPermissions(this@SplashActivity, permissions!!, permissionRequestCode)
            }

            // On cancellation the last stored token is used and the splash goes on as on a
            // same-day start.
            override fun onCancelled(error: DatabaseError) {
                AppConfig.secureToken = prefs?.getString(PrefsManager.tokenKey, "tokan")!!
                if (hasAllPermissions()) scheduleHome()
                else ActivityCompat.requestPermissions(this@SplashActivity, permissions!!, permissionRequestCode)
            }
        })
    }

    private fun hasAllPermissions(): Boolean {
        // One missing permission triggers the request.
        for (permission in permissions!!) if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Home is scheduled for this request code whether or not the permissions were granted.
        if (requestCode == permissionRequestCode) scheduleHome()
    }

    /**
     * The empty override keeps the back button from leaving the splash screen.
     */
    override fun onBackPressed() {
    }

    private fun scheduleHome() {
        // The handler posts to the looper of the thread running onCreate, and the ad is shown
        // after a 500 ms delay.
        Handler().postDelayed({
            val startAppAd = StartAppAd(appContext)
            startAppAd.showAd(object : AdDisplayListener {
                override fun adHidden(ad: Ad?) {
                    val intent = Intent(this@SplashActivity, HomeActivity::class.java)
                    startActivity(intent)
                    // Finishing removes the splash from the back stack, so back from HomeActivity
                    // does not return here.
                    finish()
                }

                override fun adDisplayed(ad: Ad?) {}
                override fun adClicked(ad: Ad?) {}
                override fun adNotDisplayed(ad: Ad?) {
                    val intent = Intent(this@SplashActivity, HomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })
        }, 500)
    }
}
