/*
 * Shows a two-column grid of videos that it fetches page by page from a POST endpoint, and opens a
 * detail screen for a tapped video, sometimes after a full-screen ad. The fetched items and the
 * paging counters live in shared static state (AppConfig.videoItems and the companion), so the
 * list outlives a rebuilt fragment. onResume either rebinds that list or fetches a page through
 * loadFirstPage. Scrolling near the end calls appendNextPage, and canLoadMore keeps scrolling to
 * at most one page request until a response arrives. A tap goes through onVideoClick, which
 * decides whether an ad comes first; the ad callbacks then call openVideoDetail.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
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

import org.json.JSONException
import org.json.JSONObject

class LatestVideoFragment : Fragment() {

    private var adRequest: com.google.android.gms.ads.AdRequest? = null
    private var interstitialAd: InterstitialAd? = null
    private var context: Context? = null
    var recyclerView: RecyclerView? = null
    private var retryText: TextView? = null
    /**
     * Adapter position of the last tapped item. openVideoDetail reads it, possibly later from an
     * ad callback, so it must be set before any ad is shown.
     */
    private var selectedPosition: Int = 0
    private var connectionLayout: RelativeLayout? = null
    internal var progressDialog: ProgressDialog? = null

    var adapter: QuotesAdapter? = null
    /**
     * These three are written only by the scroll listener, as a snapshot of the layout manager for
     * the load-more check.
     */
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var firstVisibleItem: Int = 0

    var canLoadMore = true

    // The paging state lives as long as AppConfig.videoItems, which outlives this fragment, so a
    // recreated fragment goes on from the next page and the same six-then-ad spacing.
    companion object {
        /**
         * The next page to request. It is raised only after a page parses fully, so a failed page
         * is asked for again.
         */
        var pageNo = 1
        /**
         * Videos added since the last type-2 entry. It stays between 0 and 5 between responses and
         * carries over across pages.
         */
        var itemsLoaded = 0
    }

    // Every seventh cell spans both columns
    private val latestSpanSizeLookup: GridLayoutManager.SpanSizeLookup
        get() = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Position 6 gives (6 + 1) % 7 == 0, so positions 6, 13 and 20 span both columns.
                // When the list starts empty with itemsLoaded at 0, these are the slots where the
                // type-2 entries land.
                if ((position + 1) % 7 == 0) {
                    return 2
                }
                return 1
            }
        }

    fun onVideoClick(position: Int) {
        selectedPosition = position
        // AppConfig.clickCount counts clicks: the first click goes straight to the details, the second
        // resets the counter and shows an interstitial before the details open.
        if (AppConfig.clickCount == 2) {
            AppConfig.clickCount = 1
            // A ready Google interstitial is shown, and the detail screen opens later from its
            // onAdClosed.
            if (interstitialAd?.isLoaded!!) {
                interstitialAd?.show()
            } else {

                // Otherwise a StartApp ad is tried. Both adHidden and adNotDisplayed open the
                // details, so the tap reaches the detail screen whether or not that ad appears.
                val startAppAd = StartAppAd(context)
                startAppAd.showAd(object : AdDisplayListener {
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

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView = inflater.inflate(R.layout.fragment_latest, container, false)
        // This activity context is used for the network check, the dialog, the adapter and
        // starting the detail activity.
        context = activity as Context
        // Resets the remembered position, so onResume scrolls to the top unless a video is opened before
        // it runs.
        AppConfig.selectedIndex = 0

        initInterstitialAd()

        connectionLayout = rootView.findViewById(R.id.layoutConnection)
        recyclerView = rootView.findViewById(R.id.listLatest)
        retryText = rootView.findViewById(R.id.txtRetry)
        // Two columns, with the span of each cell taken from latestSpanSizeLookup.
        val gridLayoutManager = GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false)
        gridLayoutManager.setSpanSizeLookup(latestSpanSizeLookup)
        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.setItemAnimator(androidx.recyclerview.widget.DefaultItemAnimator())

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition()
                    totalItemCount = gridLayoutManager.itemCount
                    visibleItemCount = gridLayoutManager.childCount
                    // For example, with the first visible item at 10, 8 visible children and 18
                    // items, 10 + 8 >= 18, so the next page is requested.
                    if (canLoadMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        // Cleared before the request so that later scroll events during the
                        // request start no second one. The response handlers set it again.
                        canLoadMore = false
                        appendNextPage()
                    }
                }
            }
        })


        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        // Not cancelable, so the dialog stays up until a response handler dismisses it.
        progressDialog?.setCancelable(false)

        retryText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Retry goes through the first-page path, which appends to the shared list and
                // installs a new adapter.
                loadFirstPage()
            }
        })
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // More than one item means an earlier load filled the shared list. A new adapter bound to
        // this fragment is set over it, and the grid scrolls to AppConfig.selectedIndex.
        if (AppConfig.videoItems.size > 1) {
            recyclerView?.let {
                adapter = QuotesAdapter(context!!, AppConfig.videoItems, this)
                it.setAdapter(adapter)
            }
            recyclerView?.layoutManager?.scrollToPosition(AppConfig.selectedIndex)
        } else {
            // With an empty or one-item list, a page is fetched.
            loadFirstPage()
        }
    }

    /**
     * Appends page pageNo to AppConfig.videoItems without clearing it. On a request or parse
     * failure it shows connectionLayout, which holds the retry text.
     */
    private fun loadFirstPage() {
        if (AppConfig.isNetworkAvailable(context!!)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()
            // The URL and parameters match appendNextPage; only the response handling differs.
            val url = AppConfig.baseUrl + AppConfig.videoEndpoint

            val params2 = HashMap<String, String>()
            params2["category_name"] = AppConfig.appName
            params2["secure_token_key"] = AppConfig.secureToken
            params2["pagination"] = "yes"
            params2["page_no"] = pageNo.toString()

            val newsRequest = object : VideoListRequest(
                Request.Method.POST, url, params2,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        try {
                            // A missing "data" array or a missing key in any element throws
                            // JSONException. Elements added before that point stay in the list
                            // with itemsLoaded advanced, but pageNo is not raised.
                            val data = response.getJSONArray("data")
                            for (i in 0 until data.length()) {


                                val date = data.getJSONObject(i)
                                val mediaItem = MediaItem()
                                // Each MediaItem field is filled from the JSON key shown.
                                // openVideoDetail reads them back under these same field names,
                                // and duration 1 marks a fetched video, as opposed to the inserted
                                // type-2 entry.
                                mediaItem.title = date.getString("video_id")
                                mediaItem.url = date.getString("video_disp_name")
                                mediaItem.path = date.getString("video_thumbnail")
                                mediaItem.thumbnail = date.getString("video_name")
                                mediaItem.date = date.getString("user_view")
                                mediaItem.size = date.getString("user_download")
                                mediaItem.duration = 1
                                AppConfig.videoItems.add(mediaItem)

                                // After every six videos, insert an item of type 2
                                itemsLoaded = itemsLoaded + 1
                                // For example, with itemsLoaded at 4 and a page of 10 videos, an
                                // entry is inserted after the 2nd and the 8th video, leaving
                                // itemsLoaded at 2 for the next page.
                                if (itemsLoaded == 6) {
                                    val mediaItemAd = MediaItem()
                                    mediaItemAd.duration = 2
                                    AppConfig.videoItems.add(mediaItemAd)
                                    itemsLoaded = 0
                                }

                            }
                            // A fresh adapter over the same shared list. recyclerView is
                            // null-checked in case the view is gone.
                            adapter = QuotesAdapter(context!!, AppConfig.videoItems, this@LatestVideoFragment)
                            recyclerView?.setAdapter(adapter)
                            pageNo = pageNo + 1
                            // canLoadMore is set again here, and when a next page fails, so a later
                            // scroll asks for the page that is still missing.
                            canLoadMore = true
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                            connectionLayout?.visibility = View.VISIBLE
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        progressDialog?.dismiss()
                        connectionLayout?.visibility = View.VISIBLE
                    }
                }) {
            }
            // With caching off, Volley sends every page request to the network.
            newsRequest.setShouldCache(false)
            // The request goes on the application-wide Volley queue, which delivers the listener
            // callbacks on the main thread.
            MyApplication.instance.requestQueue.add(newsRequest)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * This sends the same request as loadFirstPage, but on success it only notifies the existing
     * adapter. On failure it shows a toast and sets canLoadMore again, so the next downward scroll
     * near the end asks for the same pageNo.
     */
    private fun appendNextPage() {
        if (AppConfig.isNetworkAvailable(context!!)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()
            val url = AppConfig.baseUrl + AppConfig.videoEndpoint

            val params2 = HashMap<String, String>()
            params2["category_name"] = AppConfig.appName
            params2["secure_token_key"] = AppConfig.secureToken
            params2["pagination"] = "yes"
            params2["page_no"] = pageNo.toString()

            val newsRequest = object : VideoListRequest(
                Request.Method.POST, url, params2,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        try {
                            val data = response.getJSONArray("data")
                            for (i in 0 until data.length()) {

                                val date = data.getJSONObject(i)
                                val mediaItem = MediaItem()
                                mediaItem.title = date.getString("video_id")
                                mediaItem.url = date.getString("video_disp_name")
                                mediaItem.path = date.getString("video_thumbnail")
                                mediaItem.thumbnail = date.getString("video_name")
                                mediaItem.date = date.getString("user_view")
                                mediaItem.size = date.getString("user_download")
                                mediaItem.duration = 1
                                AppConfig.videoItems.add(mediaItem)

                                // After every six videos, insert an item of type 2
                                itemsLoaded = itemsLoaded + 1
                                if (itemsLoaded == 6) {
                                    val mediaItemAd = MediaItem()
                                    mediaItemAd.duration = 2
                                    AppConfig.videoItems.add(mediaItemAd)
                                    itemsLoaded = 0
                                }
                            }
                            // This rebinds the whole list. If no adapter was set yet, the safe
                            // call does nothing.
                            adapter?.notifyDataSetChanged()
                            pageNo = pageNo + 1
                            canLoadMore = true
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                            canLoadMore = true
                            Toast.makeText(context, "Could not load more videos.", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        progressDialog?.dismiss()
                        canLoadMore = true
                        Toast.makeText(context, "Could not load more videos.", Toast.LENGTH_SHORT).show()
                    }
                }) {
            }
            newsRequest.setShouldCache(false)
            MyApplication.instance.requestQueue.add(newsRequest)
        } else {
            // Without a network, only the connection layout is shown.
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    private fun initInterstitialAd() {
        // The ad is created and loaded when the view is created, so it may be ready by the time a
        // tap calls for an ad.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.setAdUnitId(AppConfig.nativeAdId)
        adRequest = com.google.android.gms.ads.AdRequest.Builder().build()

        interstitialAd?.setAdListener(object : com.google.android.gms.ads.AdListener() {

            override fun onAdClosed() {
                // Closing the interstitial opens the item stored in selectedPosition.
                openVideoDetail()
                // A shown interstitial is spent, so the next one is requested for a later ad turn.
                interstitialAd?.loadAd(adRequest)
            }

            override fun onAdLoaded() {
            }
        })
        interstitialAd?.loadAd(adRequest)
    }

    private fun openVideoDetail() {
        // Stored so that onResume can scroll back to this item.
        AppConfig.selectedIndex = selectedPosition
        val intent = Intent(context, VideoDetailActivity::class.java)
        // selectedPosition must be a valid index into the shared list. Each extra carries a field
        // that the loaders filled from the JSON keys.
        intent.putExtra("VideoLink", AppConfig.videoItems[selectedPosition].thumbnail)
        intent.putExtra("VideoName", AppConfig.videoItems[selectedPosition].url)
        intent.putExtra("view", AppConfig.videoItems[selectedPosition].date)
        intent.putExtra("download", AppConfig.videoItems[selectedPosition].size)
        intent.putExtra("videoId", AppConfig.videoItems[selectedPosition].title)
        context?.startActivity(intent)
    }
}
