/*
 * Shows popular videos in a two-column grid, fetched page by page from a POST endpoint into the
 * shared AppConfig.popularVideos list with ad placeholder rows mixed in, and opens a detail screen
 * when a cell is clicked. onResume either rebinds the list already held in AppConfig or calls
 * loadVideos for the first page. After that, the scroll listener calls appendVideos each time the
 * grid is scrolled to its end. QuotesAdapter calls back into onVideoClicked, and every ad path
 * ends in openVideoDetail. The paging state is shared through AppConfig and the companion object,
 * and onCreateView must run before any loader or click handler because it creates the context,
 * dialog and ad objects they use.
 */
package com.gardaria.duastatus.fragments

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.duastatus.R
import com.gardaria.duastatus.activity.VideoDetailActivity
import com.gardaria.duastatus.adapter.QuotesAdapter
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MediaItem
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.VideoListRequest
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class PopularFragment : Fragment() {

    var recyclerView: RecyclerView? = null
        private set
    /**
     * onResume and loadVideos replace this with a fresh adapter, while appendVideos only notifies
     * it; if it is still null, that notify is skipped by the safe call.
     */
    var adapter: QuotesAdapter? = null
    /**
     * onVideoClicked reads isLoaded through !!, so setupInterstitialAd must already have built
     * this object.
     */
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null

    private var retryText: TextView? = null
    private var connectionLayout: RelativeLayout? = null
    /**
     * Holds the hosting activity from onCreateView; onResume and both loaders dereference it with
     * !!, so they depend on onCreateView having run first.
     */
    private var context: Context? = null
    /**
     * A single non-cancelable dialog shared by both loaders: it is shown before each request and
     * dismissed on success, on bad JSON and on a network error.
     */
    var progressDialog: ProgressDialog? = null
        private set

    /**
     * Kept as a field because openVideoDetail may run much later, from an ad callback, and still
     * needs the clicked position.
     */
    private var selectedPosition = 0

    /**
     * Refreshed on each downward scroll and read only by the end-of-list test in the scroll
     * listener.
     */
    private var firstVisibleItem = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    /**
     * Gates the scroll listener so that at most one appendVideos request is in flight.
     */
    var hasMore = true

    // The paging state lives as long as AppConfig.popularVideos, which outlives this fragment, so a
    // recreated fragment goes on from the next page and the same six-then-ad spacing.
    companion object {
        /**
         * Counts videos since the last placeholder; between responses it stays in the range 0 to
         * 5.
         */
        var itemCounter = 0
        /**
         * The next page to request, starting at 1; it advances only after a response has been
         * fully parsed.
         */
        var pageNo = 1
    }

    /**
     * Every second click is routed through an interstitial and the counter resets to 1. For
     * example, with clickCount at 1 a click raises it to 2 and opens directly, and the next click sees
     * 2, resets it and shows an ad.
     */
    fun onVideoClicked(position: Int) {
        // Stored before branching, because in the ad branches openVideoDetail runs only after the
        // ad closes.
        selectedPosition = position
        if (AppConfig.clickCount == 2) {
            AppConfig.clickCount = 1
            // When the interstitial is shown, the detail screen opens from its onAdClosed
            // callback.
            if (interstitialAd?.isLoaded!!) {
                interstitialAd?.show()
            } else {
                // The StartApp ad is the fallback; both adHidden and adNotDisplayed lead to
                // openVideoDetail, so the click still reaches the detail screen in either case.
                val ad = StartAppAd(context)
                ad.showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad) {
                        openVideoDetail()
                    }

                    override fun adDisplayed(ad: Ad) {

                    }

                    override fun adClicked(ad: Ad) {

                    }

                    override fun adNotDisplayed(ad: Ad) {
                        openVideoDetail()
                    }
                })
            }
        } else {
            AppConfig.clickCount = AppConfig.clickCount + 1
            openVideoDetail()
        }
    }

    // Every seventh cell is an ad placeholder that spans both columns.
    class PopularSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // With the two spans set in onCreateView, positions 6, 13 and 20 return 2 and take a
            // full row. The loaders place their placeholders at these same indexes: 0 to 5 are
            // videos, 6 is an ad, 7 to 12 are videos, 13 is an ad.
            return if ((position + 1) % 7 == 0) {
                2
            } else {
                1
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_popular, container, false)
        context = activity
        // Reset so that onResume scrolls to the top until a click records a new index.
        AppConfig.selectedIndex = 0
        setupInterstitialAd()

        connectionLayout = rootView.findViewById(R.id.layoutConnection)
        recyclerView = rootView.findViewById(R.id.listPopular)
        retryText = rootView.findViewById(R.id.txtRetry)

        val layoutManager = GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false)
        layoutManager.spanSizeLookup = PopularSpanSizeLookup()
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls never start a load.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                    if (hasMore) {
                        // For example, 6 visible children starting at position 8 reach the end of
                        // a 14-item list, since 8 + 6 >= 14, so the next page is requested.
                        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                            // Cleared before the request so further scroll events cannot queue the
                            // same page twice. It is set back to true when the response arrives,
                            // so after an error or bad JSON a later scroll asks for the page again.
                            hasMore = false
                            appendVideos()
                        }
                    }
                }
            }
        })

        // Created here rather than in the loaders, which is one reason the loaders may run only
        // after onCreateView.
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)


        // Retry goes through loadVideos, which requests the current pageNo and replaces the
        // adapter.
        retryText?.setOnClickListener { loadVideos() }

        return rootView
    }

    private fun setupInterstitialAd() {
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.adUnitId = AppConfig.nativeAdId
        adRequest = AdRequest.Builder().build()
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {}

            override fun onAdClosed() {
                openVideoDetail()
                // A shown interstitial is spent, so the next one is requested for a later ad turn.
                interstitialAd?.loadAd(adRequest)
            }
        }
        // The first load starts at setup, so an ad may be ready by the time a second click comes.
        interstitialAd?.loadAd(adRequest)
    }

    private fun openVideoDetail() {
        // Recorded so that onResume, on return from the detail screen, scrolls back to this cell.
        AppConfig.selectedIndex = selectedPosition
        val intent = Intent(context, VideoDetailActivity::class.java)
        // Each extra passes on whatever the loaders stored in that field. For example, "VideoLink"
        // gets thumbnail, which was filled from "video_name", and "videoId" gets title, which was
        // filled from "video_id".
        intent.putExtra("VideoLink", AppConfig.popularVideos[selectedPosition].thumbnail)
        intent.putExtra("VideoName", AppConfig.popularVideos[selectedPosition].url)
        intent.putExtra("view", AppConfig.popularVideos[selectedPosition].date)
        intent.putExtra("download", AppConfig.popularVideos[selectedPosition].size)
        intent.putExtra("videoId", AppConfig.popularVideos[selectedPosition].title)
        context?.startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // A list with two or more items is reused: the adapter is rebuilt over it and the grid
        // scrolls to the last selection. With 0 or 1 items, the current page is fetched instead.
        if (AppConfig.popularVideos.size > 1) {
            recyclerView?.let {
                adapter = QuotesAdapter(context!!, AppConfig.popularVideos, this)
                it.adapter = adapter
            }
            recyclerView?.layoutManager?.scrollToPosition(AppConfig.selectedIndex)
        } else {
            loadVideos()
        }
    }

    private fun loadVideos() {
        // When offline, no request is sent and only the connection layout with its retry text is
        // shown.
        if (AppConfig.isNetworkAvailable(context!!)) {
            connectionLayout?.visibility = View.GONE

            progressDialog?.show()
            // Both loaders post the same parameters and differ in how the adapter is refreshed
            // and how a failure is shown.
            val url = AppConfig.baseUrl + AppConfig.randomVideoEndpoint
            val params = HashMap<String, String>()
            params["category_name"] = AppConfig.appName
            params["most_download"] = "1"
            params["secure_token_key"] = AppConfig.secureToken
            params["pagination"] = "yes"
            params["page_no"] = pageNo.toString()
            val myReq = object : VideoListRequest(Request.Method.POST, url,
                    params,
                    Response.Listener<JSONObject> { response ->
                        try {
                            // A missing key throws JSONException; items added before the failing
                            // entry stay in the list, and pageNo is left unchanged.
                            val jsonArray = response.getJSONArray("data")
                            for (index in 0 until jsonArray.length()) {
                                val jsonObject = jsonArray.getJSONObject(index)
                                val item = MediaItem()
                                item.title = jsonObject.getString("video_id")
                                item.url = jsonObject.getString("video_disp_name")
                                item.path = jsonObject.getString("video_thumbnail")
                                item.thumbnail = jsonObject.getString("video_name")
                                item.date = jsonObject.getString("user_view")
                                item.size = jsonObject.getString("user_download")
                                // The loaders mark cells by duration: 1 for a video, 2 for an ad
                                // placeholder with no other fields set.
                                item.duration = 1
                                AppConfig.popularVideos.add(item)
                                itemCounter = itemCounter + 1
                                // After every six videos an ad placeholder is inserted.
                                if (itemCounter == 6) {
                                    val adItem = MediaItem()
                                    adItem.duration = 2
                                    AppConfig.popularVideos.add(adItem)
                                    itemCounter = 0
                                }
                            }
                            // A new adapter over the same shared list rebinds the grid from its
                            // first item.
                            adapter = QuotesAdapter(context!!, AppConfig.popularVideos, this@PopularFragment)
                            recyclerView?.adapter = adapter
                            // pageNo advances and hasMore is restored only on this success path.
                            pageNo = pageNo + 1
                            hasMore = true
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                            connectionLayout?.visibility = View.VISIBLE
                        }
                    },
                    Response.ErrorListener {
                        // On a network error pageNo is unchanged, so the next load asks for the
                        // same page.
                        progressDialog?.dismiss()
                        connectionLayout?.visibility = View.VISIBLE
                    }) {
            }
            // Caching is off, so every page request reaches the server.
            myReq.setShouldCache(false)
            // The request goes on the application-wide Volley queue, which delivers both listeners
            // on the main thread.
            MyApplication.instance.requestQueue.add(myReq)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    private fun appendVideos() {
        // Taking the offline branch here leaves hasMore false, as the scroll listener set it, so
        // no later scroll requests a page until a successful loadVideos sets it back to true.
        if (AppConfig.isNetworkAvailable(context!!)) {
            connectionLayout?.visibility = View.GONE

            progressDialog?.show()
            val url = AppConfig.baseUrl + AppConfig.randomVideoEndpoint
            val params = HashMap<String, String>()
            params["category_name"] = AppConfig.appName
            params["most_download"] = "1"
            params["secure_token_key"] = AppConfig.secureToken
            params["pagination"] = "yes"
            params["page_no"] = pageNo.toString()
            val myReq = object : VideoListRequest(Request.Method.POST, url,
                    params,
                    Response.Listener<JSONObject> { response ->
                        try {
                            val jsonArray = response.getJSONArray("data")
                            for (index in 0 until jsonArray.length()) {
                                val jsonObject = jsonArray.getJSONObject(index)
                                val item = MediaItem()
                                item.title = jsonObject.getString("video_id")
                                item.url = jsonObject.getString("video_disp_name")
                                item.path = jsonObject.getString("video_thumbnail")
                                item.thumbnail = jsonObject.getString("video_name")
                                item.date = jsonObject.getString("user_view")
                                item.size = jsonObject.getString("user_download")
                                item.duration = 1
                                AppConfig.popularVideos.add(item)
                                itemCounter = itemCounter + 1
                                if (itemCounter == 6) {
                                    val adItem = MediaItem()
                                    adItem.duration = 2
                                    AppConfig.popularVideos.add(adItem)
                                    itemCounter = 0
                                }
                            }
                            // Notifying instead of replacing keeps the scroll position, since the
                            // adapter already holds the list that was just extended.
                            adapter?.notifyDataSetChanged()
                            pageNo = pageNo + 1
                            hasMore = true
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                            // Resetting hasMore lets the next scroll to the end retry the same
                            // page; failures here show a toast rather than the connection layout.
                            hasMore = true
                            Toast.makeText(context, "Could not load more videos.", Toast.LENGTH_SHORT).show()
                        }
                    },
                    Response.ErrorListener {
                        progressDialog?.dismiss()
                        hasMore = true
                        Toast.makeText(context, "Could not load more videos.", Toast.LENGTH_SHORT).show()
                    }) {
            }
            myReq.setShouldCache(false)
            MyApplication.instance.requestQueue.add(myReq)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }
}
