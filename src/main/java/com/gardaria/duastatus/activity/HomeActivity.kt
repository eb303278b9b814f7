/*
 * Home screen that sets up a banner, an interstitial and a batch of native ads, shows a rating
 * prompt and a first-launch disclaimer, and fetches a list of promoted apps into
 * AppConfig.appList. The video, image and text buttons and the back key each store a code in
 * pendingAction and call openAfterAd. That method shows an ad first, and the target screen opens
 * only when the ad closes or fails to display: 1 opens VideoStatusActivity, 2 ImageStatusActivity,
 * 3 TextStatusActivity and 4 ExitActivity. Native ads and fetched apps go into shared lists in
 * AppConfig, which outlive this activity.
 */
package com.gardaria.duastatus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.gardaria.duastatus.R
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.PrefsManager
import com.gardaria.duastatus.utils.VideoListRequest
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {
    private var adContainer: LinearLayout? = null
    private var prefs: PrefsManager? = null
    var context: Context? = null
    /**
     * Created in loadInterstitialAd during onCreate. openAfterAd dereferences it with !!, so no
     * button handler may run before that call.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept so that onResume can reload the interstitial with the same request after it has been
     * shown.
     */
    private var adRequest: AdRequest? = null
    /**
     * The interstitial's onAdClosed callback reads this at close time to choose the screen. At its
     * initial 0 no branch matches, so closing an ad then opens nothing.
     */
    var pendingAction: Int = 0
    private var nativeAdLoader: AdLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        context = this@HomeActivity

        // The values are loaded before rateusFlag, rateusCount and firstCount are read further
        // down in onCreate.
        prefs= PrefsManager.getOrCreate(context!!)
        prefs?.loadValues()
        loadInterstitialAd()
        loadNativeAd()
        adContainer=findViewById<LinearLayout>(R.id.layoutAdv)

        // With no network the banner is skipped and the container keeps whatever the layout put
        // there.
        if( AppConfig.isNetworkAvailable(this)) {
            // Clearing first leaves exactly one banner in the container.
            adContainer?.removeAllViews()
            val adView = AdView(this)
            adView.adSize = AdSize.SMART_BANNER
            adView.adUnitId = AppConfig.bannerAdId
            adContainer?.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
        // The rating prompt appears on every third launch until the rate-now button sets the flag. The count goes 0,
        // 1, 2; at 2 the dialog shows and the count resets to 0.
        if(!PrefsManager.rateusFlag!!){
            if(PrefsManager.rateusCount==2){
                AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.rate_app))
                        .setMessage(resources.getString(R.string.rate_desc))
                        .setPositiveButton(resources.getString(R.string.ratenow)
                        ) { dialog, which ->
                            val intent = Intent(Intent.ACTION_VIEW)
                            // The market scheme needs an installed store app. Without one, the
                            // exception below is caught and a toast is shown instead.
                            intent.data = Uri.parse("market://details?id=$packageName")
                            try {
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(applicationContext, "No app can open the store link.", Toast.LENGTH_SHORT).show()
                            }
                            // The flag is stored even when the store could not open, so the prompt
                            // stops either way.
                            prefs?.putBoolean(PrefsManager.rateusKey,true)
                        }
                        .setNegativeButton(resources.getString(R.string.later), DismissClickListener())
                        .show()
                // The count resets as soon as the dialog is shown, not when a button is pressed.
                // Choosing later or dismissing the dialog still restarts the cycle at 0.
                prefs?.putInt(PrefsManager.rateusCountKey,0)
            }else{
                prefs?.putInt(PrefsManager.rateusCountKey,PrefsManager.rateusCount+1)
            }
        }

        // Only the OK button writes 1. Dismissing the disclaimer any other way leaves firstCount
        // at 0, so it shows again on the next launch.
        if(PrefsManager.firstCount==0){
            AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.disclaimer))
                    .setMessage(resources.getString(R.string.disclaimer_desc))
                    .setPositiveButton(resources.getString(R.string.ok)
                    ) { dialog, which ->
                        prefs?.putInt(PrefsManager.firstKey,1)
                    }
                    .show()
        }
        // The response handler appends to appList without clearing it. Fetching only while the
        // list holds at most one entry keeps a reopened screen from adding the same apps again.
        if(AppConfig.appList.size<=1)
            fetchAppList()

    }

    override fun onResume() {
        super.onResume()

        try {
            // A shown interstitial must be reloaded before it can appear again. The catch swallows
            // any failure, including the NullPointerException that !! throws if interstitialAd was
            // never set.
            if (!interstitialAd!!.isLoaded && !interstitialAd!!.isLoading) {
                interstitialAd?.loadAd(adRequest)
            }
        }catch ( e:Exception){

        }
    }
    /**
     * The View argument is not read. Only the code stored in pendingAction decides which screen
     * opens after the ad.
     */
    fun openVideo(v :View) {
        pendingAction = 1
        openAfterAd(pendingAction)
    }
    fun openImage(v:View) {
            pendingAction = 2
            openAfterAd(pendingAction)
    }
    fun openText(v:View) {
        pendingAction = 3
        openAfterAd(pendingAction)
    }
    /**
     * Sends plain text with the app name as subject through a chooser. No ad is shown on this
     * path.
     */
    fun shareApp(v:View) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            context?.resources?.getString(R.string.app_name)
        )
        val shareMessage = ("\nDownload " + context?.resources?.getString(R.string.app_name) + " App for Lattest Video Status\n\n"
                + "https://play.google.com/store/apps/details?id=com.gardaria.duastatus \n\n")
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage)
        startActivity(Intent.createChooser(intent, "choose one"))
    }
    /**
     * super is not called, so the back key does not finish this activity. Instead it routes
     * through an ad to ExitActivity with code 4.
     */
    override fun onBackPressed() {
        pendingAction = 4
        openAfterAd(pendingAction)
    }
    /**
     * Does nothing offline. Otherwise it POSTs the application id and token, and the reply goes to
     * AppListResponseListener.
     */
    private fun fetchAppList() {
        if(AppConfig.isNetworkAvailable(context!!)) {

            val apiUrl =  AppConfig.baseUrl + AppConfig.adsAppEndpoint
            val params = HashMap<String, String>()
            params["application_id"] = AppConfig.applicationId
            params["secure_token_key"] = AppConfig.secureToken

            val request = object : VideoListRequest(
                Request.Method.POST,
                    apiUrl,
                    params,
                    AppListResponseListener,
                    IgnoreErrorListener
            ){}


            // Volley will not answer this request from its cache, so each fetch reaches the
            // server.
            request.setShouldCache(false)

            MyApplication.instance.requestQueue.add(request)
        }
    }
    /**
     * It is a singleton object that holds no activity reference and writes only into
     * AppConfig.appList. Each app becomes a map with the keys name, store_link and icon.
     */
    object AppListResponseListener : Response.Listener<JSONObject?> {

        override fun onResponse(response: JSONObject?) {

            var appArray: JSONArray? = null

            // A JSONException ends the loop. Entries added before the failing item stay in
            // appList.
            try {
                // Get "data" JSONArray from root JSONObject
                appArray = response!!.getJSONArray("data")

                // Iterate all app objects and add them to appList
                for (index in 0 until appArray.length()) {
                    val appObject = appArray.getJSONObject(index)

                    val app = HashMap<String, String>()
                    // getString throws JSONException when a key is missing, which ends the loop at
                    // that item.
                    app["name"] = appObject.getString("name")
                    app["store_link"] = appObject.getString("store_link")
                    app["icon"] = appObject.getString("icon")
                    AppConfig.appList.add(app)
                }

            } catch (e: JSONException) {
            }

        }

    }
    /**
     * Request errors are dropped, so a failed fetch leaves appList as it was and a later launch
     * tries again.
     */
    object IgnoreErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {

        }
    }
    /**
     * Called once for each native ad that loadAds returns, so one loadNativeAd call can add up to
     * 10 entries. The list is never cleared here, so every onCreate can add more.
     */
    object NativeAdLoadedListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
            // A native ad loaded successfully; keep it in the ad list.
            AppConfig.adList.add(unifiedNativeAd)
        }
    }

    private fun loadInterstitialAd() {
        // Built with the application instance rather than the activity.
        interstitialAd = InterstitialAd(MyApplication.instance)

        interstitialAd?.setAdUnitId(AppConfig.nativeAdId)
        // Create ad request.
        adRequest = AdRequest.Builder().build()
        // Navigation on the interstitial path happens only in onAdClosed. If the ad is never
        // closed, no screen opens.
        interstitialAd?.setAdListener(object: AdListener(){
            override fun onAdClosed() {
                // Open the screen that was chosen before the ad.
                when(pendingAction) {
                    1-> startActivity(Intent(this@HomeActivity, VideoStatusActivity::class.java))
                    2-> startActivity(Intent(this@HomeActivity, ImageStatusActivity::class.java))
                    3-> startActivity(Intent(this@HomeActivity, TextStatusActivity::class.java))
                   4-> {
                       startActivity(Intent(context, ExitActivity::class.java))
                   }
                }
            }
            override fun onAdLoaded() {

            }
        })

        // The first load starts here. Later loads come from onResume.
        interstitialAd?.loadAd(adRequest)

    }
    private fun loadNativeAd(){
        // Requests up to 10 native ads in one batch. Load failures are ignored, so the list may
        // stay short or empty.
        nativeAdLoader = AdLoader.Builder(MyApplication.instance, AppConfig.interstitialAdId)
                .forUnifiedNativeAd(NativeAdLoadedListener)
                .withAdListener(object : AdListener(){
                    override fun onAdFailedToLoad(errorCode: Int) { }
                })
                .build()
        nativeAdLoader?.loadAds(AdRequest.Builder().build(),10)
    }
    /**
     * A loaded interstitial is shown, and navigation waits for its onAdClosed callback, which
     * reads pendingAction. Otherwise a StartApp ad is tried with the action passed in. Both
     * adHidden and adNotDisplayed open the screen, so the target opens whether or not that ad
     * appears. Callers set pendingAction just before calling, so both paths see the same code.
     */
    private fun openAfterAd(action:Int) {

        if (interstitialAd!!.isLoaded) {
            interstitialAd?.show()
        } else {
            val startAppAd = StartAppAd(context)
            startAppAd.showAd(object: AdDisplayListener {
                    override fun adNotDisplayed(inter: Ad) {
                        when(action) {
                            1-> startActivity(Intent(this@HomeActivity, VideoStatusActivity::class.java))
                            2-> startActivity(Intent(this@HomeActivity, ImageStatusActivity::class.java))
                            3-> startActivity(Intent(this@HomeActivity, TextStatusActivity::class.java))
                            4-> {
                                startActivity(Intent(context, ExitActivity::class.java))
                            }
                        }

                    }

                    override fun adHidden(inter: Ad) {
                        when(action) {
                            1-> startActivity(Intent(this@HomeActivity, VideoStatusActivity::class.java ))
                            2-> startActivity(Intent(this@HomeActivity, ImageStatusActivity::class.java))
                            3-> startActivity(Intent(this@HomeActivity, TextStatusActivity::class.java))
                            4-> {
                                startActivity(Intent(context, ExitActivity::class.java))
                            }
                        }


                    }

                    override fun adDisplayed(inter: Ad) {
                    }

                    override fun adClicked(inter: Ad) {
                    }
            })
        }
    }

    /**
     * onClick does nothing. The dialog closes itself when a button is pressed, so "later" only
     * dismisses it.
     */
    class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {

        }
    }
}
