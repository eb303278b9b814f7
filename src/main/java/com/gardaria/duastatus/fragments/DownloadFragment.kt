package com.gardaria.duastatus.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.duastatus.R
import com.gardaria.duastatus.activity.DownloadStatusActivity
import com.gardaria.duastatus.adapter.QuotesAdapter2
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.VideoStatus
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import java.io.File
import java.util.ArrayList

/**
 * Lists files in the app's video folder on external storage in a two-column grid, inserting an ad
 * entry after every sixth file.
 */
class DownloadFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var noConnectionLayout: RelativeLayout? = null
    private var context: Context? = null
    private var adCounter = 0
    private var selectedPosition = 0
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    private val items: ArrayList<VideoStatus> = ArrayList()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_download, container, false)
        context = activity
        setupAds()
        recyclerView = rootView.findViewById(R.id.listDownload)
        noConnectionLayout = rootView.findViewById(R.id.layoutConnection)

        val layoutManager = GridLayoutManager(getContext(), 2).apply {
            spanSizeLookup = DownloadSpanSizeLookup()
        }

        recyclerView?.layoutManager = layoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The list and counter are rebuilt on every resume so files downloaded or deleted
        // elsewhere show up, and the ad cadence restarts from zero. A previous adapter is told at
        // once, so an empty folder leaves no stale rows.
        items.clear()
        recyclerView?.adapter?.notifyDataSetChanged()
        adCounter = 0
        loadDownloads()
    }

    private fun loadDownloads() {
        val extStore = Environment.getExternalStorageDirectory()
        val folderPath = extStore.path + "/" + AppConfig.videoFolder
        val f = File(folderPath)
        // list() returns null if the folder is missing or unreadable; the resulting exception is
        // caught below and shows the empty layout.
        val files = f.list()
        try {
            if (files.size == 0) {
                noConnectionLayout!!.visibility = View.VISIBLE
            } else {
                noConnectionLayout!!.visibility = View.GONE
                for (file in files) {
                    val status = VideoStatus()
                    status.title = file
                    status.thumbnail = "1"
                    status.path = ""
                    status.url = f.path + "/" + file
                    status.date = "1"
                    status.position = 1
                    items.add(status)
                    adCounter++
                    // an ad entry follows every six downloads
                    if (adCounter == 6) {
                        val adItem = VideoStatus()
                        // Position 2 marks an ad entry; file entries use 1. The ad entry has no
                        // url or title.
                        adItem.position = 2
                        items.add(adItem)
                        adCounter = 0
                    }
                }
                // The adapter is only attached when files exist, so an empty folder leaves any
                // previous adapter in place, over the cleared list.
                val quotesAdapter2 = QuotesAdapter2(activity!!, items, this@DownloadFragment)
                recyclerView!!.adapter = quotesAdapter2
            }
        } catch (e: Exception) {
            noConnectionLayout!!.visibility = View.VISIBLE
        }
    }

    private fun setupAds() {
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.adUnitId = AppConfig.nativeAdId
        adRequest = AdRequest.Builder().build()
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
                openDownloadStatus()
                // A shown interstitial is spent, so the next one is requested for a later ad turn.
                interstitialAd?.loadAd(adRequest)
            }

            override fun onAdLoaded() {}
        }
        interstitialAd?.loadAd(adRequest)
    }

    fun onItemClicked(position: Int) {
        selectedPosition = position
        // AppConfig.clickCount is shared across screens as a click counter: every other click shows an
        // ad, e.g. counts 1 then 2 give open directly, then ad and reset to 1.
        if (AppConfig.clickCount == 2) {
            AppConfig.clickCount = 1
            if (interstitialAd?.isLoaded!!) {
                interstitialAd?.show()
            } else {
                val startAppAd = StartAppAd(context)
                startAppAd.showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad?) {
                        openDownloadStatus()
                    }

                    override fun adDisplayed(ad: Ad) {}
                    override fun adClicked(ad: Ad) {}
                    override fun adNotDisplayed(ad: Ad) {
                        openDownloadStatus()
                    }
                })
            }
        } else {
            AppConfig.clickCount = AppConfig.clickCount + 1
            openDownloadStatus()
        }
    }

    /**
     * selectedPosition is an index into items, which includes ad entries, so it must come from the
     * same list the adapter was given.
     */
    private fun openDownloadStatus() {
        AppConfig.selectedIndex = selectedPosition
        val intent = Intent(context, DownloadStatusActivity::class.java)
        intent.putExtra("url", items[selectedPosition].url)
        intent.putExtra("name", items[selectedPosition].title)
        context?.startActivity(intent)
    }

    // Every seventh entry (the ad) spans both columns.
    private class DownloadSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // With six files then one ad per block, indices 6, 13, 20 are ads, so (position+1) % 7
            // == 0 matches them; e.g. position 6 gives 7 % 7 = 0.
            return if ((position + 1) % 7 == 0) 2 else 1
        }
    }
}
