/*
 * Searches videos by name and lists the results in a single-column grid; opening a result may
 * first show an interstitial or StartApp ad. Queries come from the SearchView, on submit or once
 * the typed text is longer than three characters. searchVideos posts each query through a
 * VideoListRequest, parses "data" into MediaItem rows with an ad row after each six videos, and
 * installs a new SearchAdapter. onVideoSelected records a position that openVideoDetail later uses
 * to index videoItems, whether it runs at once or from an ad callback.
 */
package com.gardaria.duastatus.activity

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.duastatus.R
import com.gardaria.duastatus.adapter.SearchAdapter
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MediaItem
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.VideoListRequest
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import org.json.JSONException
import org.json.JSONObject

class SearchVideoActivity : AppCompatActivity() {
    private var searchView: SearchView? = null
    var videoList: RecyclerView? = null
    private var connectionLayout: RelativeLayout? = null
    var noRecordLayout: RelativeLayout? = null
    private var searchLayout: RelativeLayout? = null
    private var retryView: TextView? = null
    /**
     * Holds video rows (duration 1) and ad rows (duration 2); ad rows have no other fields set.
     */
    var videoItems = ArrayList<MediaItem>()
    var progressDialog: ProgressDialog? = null
    /**
     * Counts the videos added since the last ad row; every response resets it to zero before
     * parsing.
     */
    var itemCount = 0
    /**
     * Kept in a field because openVideoDetail may run later, from an ad callback, and must read
     * the tapped row.
     */
    private var selectedPosition = 0

    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_video)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("Search Video Status")
        loadAds()
        connectionLayout = findViewById<RelativeLayout>(R.id.layoutConnection)
        noRecordLayout = findViewById<RelativeLayout>(R.id.layoutNorecord)
        searchLayout = findViewById<RelativeLayout>(R.id.searchVideo)
        videoList = findViewById<RecyclerView>(R.id.listLatest)
        retryView = findViewById<TextView>(R.id.txtRetry)
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)
        // A span of 1 makes the grid a single column.
        val span = 1
        val gridLayoutManager = GridLayoutManager(this, span)
        videoList?.layoutManager = gridLayoutManager
        videoList?.itemAnimator = DefaultItemAnimator()
        searchView = findViewById<SearchView>(R.id.searchView)
        // Opens the search field already expanded, so the user can type straight away.
        searchView?.onActionViewExpanded()
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchVideos(query)
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // "abcd" triggers a search and "abc" does not; each further keystroke starts a new
                // request that cancels the one before.
                if (newText.length > 3) {
                    searchVideos(newText)
                }
                return false
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onVideoSelected(position: Int) {
        selectedPosition = position
        // AppConfig.clickCount counts taps across screens: every second tap tries an ad before opening,
        // the others open directly.
        if (AppConfig.clickCount == 2) {
            AppConfig.clickCount = 1
            // interstitialAd is set by loadAds in onCreate, before any row can be tapped.
            if (interstitialAd?.isLoaded!!) {
                // Once shown, the detail screen opens from onAdClosed rather than here.
                interstitialAd?.show()
            } else {
                // When no interstitial is ready, a StartApp ad is tried; whether it is hidden
                // after showing or not displayed at all, the detail screen opens.
                val startAppAd = StartAppAd(this)
                startAppAd.showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad?) {
                        openVideoDetail()
                    }

                    override fun adDisplayed(ad: Ad?) {
                    }

                    override fun adClicked(ad: Ad?) {
                    }

                    override fun adNotDisplayed(ad: Ad?) {
                        openVideoDetail()
                    }
                })
            }
        } else {
            // With clickCount at 1, a tap raises it to 2 and opens directly; the next tap finds 2,
            // resets it to 1 and goes through an ad.
            AppConfig.clickCount++
            openVideoDetail()
        }
    }

    private fun openVideoDetail() {
        // The index counts ad rows too: the seventh video sits at index 7, because an ad row
        // occupies index 6.
        AppConfig.selectedIndex = selectedPosition
        val intent = Intent(this, VideoDetailActivity::class.java)
        // Extras are filled from fields set during parsing: "VideoLink" gets video_name,
        // "VideoName" video_disp_name, "view" user_view, "download" user_download and "videoId"
        // video_id.
        intent.putExtra("VideoLink", videoItems[selectedPosition].thumbnail)
        intent.putExtra("VideoName", videoItems[selectedPosition].url)
        intent.putExtra("view", videoItems[selectedPosition].date)
        intent.putExtra("download", videoItems[selectedPosition].size)
        intent.putExtra("videoId", videoItems[selectedPosition].title)
        startActivity(intent)
    }

    /**
     * Load Interstitial Ad and Set Listener
     */

    private fun loadAds() {
        // The interstitial is built on the application instance, not on this activity.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.setAdUnitId(AppConfig.nativeAdId)
        adRequest = AdRequest.Builder().build()
        interstitialAd?.setAdListener(object : AdListener() {
            // Nothing is done on load; readiness is checked through isLoaded when a tap reaches an
            // ad turn.
            override fun onAdLoaded() {}
            override fun onAdClosed() {
                openVideoDetail()
                // A shown interstitial is spent, so the next one is requested for a later ad turn.
                interstitialAd?.loadAd(adRequest)
            }
        })
        // The first load starts at creation, so an ad can be ready by the first ad turn.
        interstitialAd?.loadAd(adRequest)
    }

    private fun searchVideos(query: String) {
        // Both layouts are hidden before every search; the no-record layout reappears only if this
        // response yields nothing.
        noRecordLayout?.visibility = View.GONE
        searchLayout?.visibility = View.GONE
        if (AppConfig.isNetworkAvailable(this)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()
            val url = AppConfig.baseUrl + AppConfig.searchEndpoint
            val params = HashMap<String, String>()
            params["category_name"] = AppConfig.appName
            params["search_name"] = query
            params["secure_token_key"] = AppConfig.secureToken

            val jsonObjReq = object : VideoListRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> { response ->
                try {
                    // Each response replaces the results of the previous search
                    videoItems.clear()
                    itemCount = 0
                    // Tells any adapter already attached that the list changed, before the list is
                    // refilled.
                    videoList?.adapter?.notifyDataSetChanged()
                    val jsonArray = response.getJSONArray("data")
                    val length = jsonArray.length()

                    // Thirteen videos give fifteen rows: videos 1 to 6, an ad row, videos 7 to 12,
                    // an ad row, then video 13.
                    for (i in 0 until length) {
                        val obj = jsonArray.getJSONObject(i)
                        val item = MediaItem()
                        item.title = obj.getString("video_id")
                        item.url = obj.getString("video_disp_name")
                        item.path = obj.getString("video_thumbnail")
                        item.thumbnail = obj.getString("video_name")
                        item.date = obj.getString("user_view")
                        item.size = obj.getString("user_download")
                        // duration is used as a row kind here: 1 for a video, 2 for the ad rows
                        // added below.
                        item.duration = 1
                        videoItems.add(item)
                        itemCount++
                        // An ad row follows every six videos
                        if (itemCount == 6) {
                            val adItem = MediaItem()
                            adItem.duration = 2
                            videoItems.add(adItem)
                            itemCount = 0
                        }
                    }

                    // An empty "data" array shows the no-record layout and leaves the previous
                    // adapter attached.
                    if (videoItems.size > 0) {
                        videoList?.adapter = SearchAdapter(this@SearchVideoActivity, videoItems)
                    } else {
                        noRecordLayout?.visibility = View.VISIBLE
                    }
                    progressDialog?.dismiss()
                } catch (e: JSONException) {
                    progressDialog?.dismiss()
                    noRecordLayout?.visibility = View.VISIBLE
                }
            }, Response.ErrorListener {
                // On a network error only the dialog is dismissed; no layout is shown, so the list
                // area stays blank.
                progressDialog?.dismiss()
            }) {}
            jsonObjReq.setShouldCache(false)
            // A new search cancels the ones still in flight, so a late response cannot replace
            // newer results.
            jsonObjReq.tag = this
            MyApplication.instance.requestQueue.cancelAll(this)
            MyApplication.instance.requestQueue.add(jsonObjReq)
        } else {
            // When offline, the connection layout is shown and no request is made.
            connectionLayout?.visibility = View.VISIBLE
        }
    }

}
