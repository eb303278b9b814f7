/*
 * Holds app-wide mutable settings and shared lists in one process-wide object: folder and app
 * names, ad unit ids, the server base URL and endpoint names, plus lists of apps, native ads,
 * videos, statuses and categories. Any code can reassign these values. Nothing here saves them, so
 * they last only as long as the process. It also offers a connectivity check that tries several
 * network types in turn.
 */
package com.gardaria.duastatus.utils

import android.content.Context
import android.net.ConnectivityManager
import com.google.android.gms.ads.formats.UnifiedNativeAd

object AppConfig {

    var secureToken = ""
    var selectedIndex = 0
    var videoFolder = "DuaVideoStatus"
    var statusFolder = "DuaStatus"
    var appName = "Dua"
    var imageText = "Dua Image Text"
    /**
     * Sent as the application_id form value of the other-apps request.
     */
    var applicationId = "35"
    var clickCount = 1
    var appList = ArrayList<HashMap<String, String>>()
    var adList = ArrayList<UnifiedNativeAd>()
    var videoItems = ArrayList<MediaItem>()
    var popularVideos = ArrayList<MediaItem>()
    var imageStatuses = ArrayList<Language>()
    var categories = ArrayList<Category>()
    var appId = "YOUR_ADMOB_APP_ID"
    var bannerAdId = "YOUR_BANNER_AD_UNIT_ID"
    var nativeAdId = "YOUR_NATIVE_AD_UNIT_ID"
    var interstitialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    var baseUrl = ""

    // Video API endpoint names
    var videoEndpoint = "getvideo"
    var randomVideoEndpoint = "getrandomvideo"
    var randomVideoLimitEndpoint = "getrandomvideolimit"
    var setDownloadEndpoint = "setvideoviewdownload"
    var searchEndpoint = "searchvideo"
    var reportEndpoint = "setvideoreport"

    // Wallpaper / Status API endpoint names
    var wallpaperEndpoint = "getwallpaper"
    var textStatusEndpoint = "gettextstatus"

    // Ads API endpoint name
    var adsAppEndpoint = "getadsapp"

    // Utility function to check network availability
    fun isNetworkAvailable(context: Context): Boolean {
        // Checks Wi-Fi first, then mobile, then the active network, and returns true on the first
        // one that reports connected. It returns false only when all three are null or
        // disconnected.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (networkInfo != null && networkInfo.isConnected) return true

        val networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (networkInfoMobile != null && networkInfoMobile.isConnected) return true

        // The active-network check also catches transports other than Wi-Fi and mobile, such as
        // Ethernet.
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
}
