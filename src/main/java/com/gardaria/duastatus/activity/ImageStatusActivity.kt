/*
 * Requests a list of image names from a POST endpoint and appends them to the shared
 * AppConfig.imageStatuses list, adding an ad placeholder after every sixth image. The list is
 * shown in a two-column grid, where SpanLookup widens placeholders to full width. showAdAndOpen
 * receives a tapped index and stores it in position. It then either opens ImageDetailActivity at
 * once or first shows an interstitial or StartApp ad, opening the detail screen from that ad's
 * callback. onCreate runs initAds before the grid is built, so interstitialAd is set by the time
 * showAdAndOpen uses it with !!.
 */
package com.gardaria.duastatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.duastatus.R
import com.gardaria.duastatus.adapter.WallpaperAdapter
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.Language
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.VideoListRequest
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class ImageStatusActivity : AppCompatActivity() {

    var recyclerView: RecyclerView? = null
    private var retryText: TextView? = null
    private var connectionLayout: RelativeLayout? = null
    private var adLayout: LinearLayout? = null

    lateinit var context: Context

    var progressDialog: ProgressDialog? = null

    /**
     * Kept as a field, so the count toward the next placeholder carries over between calls to
     * loadImages.
     */
    var itemsSinceAd: Int = 0
    /**
     * Index handed to showAdAndOpen; openDetail reads it, possibly later from an ad callback.
     */
    private var position: Int = 0

    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_status)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Image Status"

        context = this

        // Runs first so the interstitial starts loading and interstitialAd is non-null before any
        // tap can reach showAdAndOpen.
        initAds()
        connectionLayout = findViewById(R.id.layoutConnection)
        recyclerView = findViewById(R.id.listImage)
        retryText = findViewById(R.id.txtRetry)
        adLayout = findViewById(R.id.layoutAdv)
        val layoutManager = GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false)
        layoutManager.spanSizeLookup = SpanLookup()
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()

        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(getString(R.string.loading_data))
        progressDialog?.setCancelable(false)

        // Tapping the retry text reruns the same load.
        retryText?.setOnClickListener { loadImages() }

        if (AppConfig.isNetworkAvailable(context)) {
            adLayout?.removeAllViews()

            val adView = AdView(context)
            adView.adSize = AdSize.SMART_BANNER
            adView.adUnitId = AppConfig.bannerAdId
            adLayout?.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }

        loadImages()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        return when (id) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    fun showAdAndOpen(position: Int) {
        // Stored before any branch because the ad paths open the detail screen later, from
        // callbacks that take the index from this field.
        this.position = position
        // AppConfig.clickCount counts grid taps: every second tap shows an interstitial, or a StartApp
        // ad when the interstitial has not loaded, and resets the counter to 1.
        if (AppConfig.clickCount == 2) {
            AppConfig.clickCount = 1
            if (interstitialAd!!.isLoaded) {
                // After this ad, the detail screen opens from onAdClosed in the listener set up by
                // initAds.
                interstitialAd!!.show()
            } else {
                val startAppAd = StartAppAd(this)
                startAppAd.showAd(object: AdDisplayListener {
                    // Both hiding the ad and failing to display it open the detail screen, so the
                    // tap still leads to the detail screen.
                    override fun adHidden(ad: Ad?) {
                        openDetail()
                    }

                    override fun adClicked(ad: Ad?) {

                    }

                    override fun adDisplayed(ad: Ad?) {

                    }

                    override fun adNotDisplayed(ad: Ad?) {
                        openDetail()
                    }
                })
            }
        } else {
            // With clickCount at 1, a tap lands here, raises the count to 2 and opens directly, so
            // the following tap takes the ad branch.
            AppConfig.clickCount = AppConfig.clickCount + 1
            openDetail()
        }
    }

    private fun loadImages() {
        if (AppConfig.isNetworkAvailable(context)) {
            connectionLayout?.visibility = View.GONE

            progressDialog?.show()

            // The request URL is built by concatenating AppConfig.baseUrl and
            // AppConfig.wallpaperEndpoint.
            val url = AppConfig.baseUrl + AppConfig.wallpaperEndpoint

            val param = HashMap<String, String>()
            param["category_name"] = AppConfig.imageText
            param["secure_token_key"] = AppConfig.secureToken

            // Volley delivers both listeners on the main thread, so they update views directly.
            val req = object : VideoListRequest(Request.Method.POST, url, param, Response.Listener<JSONObject> { response ->
                try {
                    val array = response.getJSONArray("data")
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i)
                        val status = Language()
                        status.name = item.getString("image")
                        // count 1 marks a real image. Placeholders get 2, which the detail screen
                        // uses to hide its buttons.
                        status.count = 1
                        // Results are appended to the shared AppConfig.imageStatuses, which the
                        // detail pager also reads, so indices in the grid and the detail screen
                        // match.
                        AppConfig.imageStatuses.add(status)

                        itemsSinceAd++
                        // every sixth image is followed by an ad placeholder item
                        if (itemsSinceAd == 6) {
                            val rand = Language()
                            rand.count = 2
                            AppConfig.imageStatuses.add(rand)
                            itemsSinceAd = 0
                        }
                    }

                    // Each successful load builds a new adapter over the whole shared list.
                    recyclerView?.adapter = WallpaperAdapter(context, AppConfig.imageStatuses)
                    progressDialog?.dismiss()

                } catch (e: JSONException) {
                    // On a malformed response the dialog is closed, any items parsed before the
                    // error stay in the list, and the retry layout is shown.
                    progressDialog?.dismiss()
                    connectionLayout?.visibility = View.VISIBLE
                }
            }, Response.ErrorListener {
                // On a network error, the retry layout replaces the spinner just as it does for a
                // parse error.
                progressDialog?.dismiss()
                connectionLayout?.visibility = View.VISIBLE
            }) {
            }

            // Caching is turned off, so each load goes to the network.
            req.setShouldCache(false)
            MyApplication.instance.requestQueue.add(req)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    private fun initAds() {
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.adUnitId = AppConfig.nativeAdId
        adRequest = AdRequest.Builder().build()

        interstitialAd?.adListener = object: AdListener(){
            override fun onAdLoaded() {

            }

            override fun onAdClosed() {
                openDetail()
                // A shown interstitial is spent, so the next one is requested for a later ad turn.
                interstitialAd?.loadAd(adRequest)
            }
        }

        interstitialAd?.loadAd(adRequest)
    }

    /**
     * Function open detail activity
     */
    private fun openDetail() {
        // The index is both stored in AppConfig.selectedIndex and passed as the "pos" extra that
        // ImageDetailActivity reads.
        AppConfig.selectedIndex = position
        val intent = Intent(context, ImageDetailActivity::class.java)
        intent.putExtra("pos", position)
        startActivity(intent)
    }

    // every seventh cell, the ad placeholder, spans both columns
    class SpanLookup : GridLayoutManager.SpanSizeLookup() {
        /**
         * Position 6 gives 7 % 7 = 0 and spans 2 columns, while position 5 gives 6 and spans 1.
         * The wide positions 6, 13, 20 and so on match where loadImages puts placeholders when the
         * list starts empty and itemsSinceAd starts at 0.
         */
        override fun getSpanSize(position: Int): Int {
            return ((position + 1) % 7).let {
                if (it == 0) {
                    2
                } else {
                    1
                }
            }
        }
    }
}
