/*
 * Lists MediaItem entries in a RecyclerView and places native ads between them. getItemViewType
 * marks an item whose duration equals 2 as an ad row (type 1) and any other item as a content row
 * (type 0); onCreateViewHolder inflates ad_unified or row_latest to match. onBindViewHolder fills
 * content rows from the item's url and path, and fills ad rows from the shared AppConfig.adList. A
 * tap on a content image is passed back to the hosting fragment, and it does something only when
 * that fragment is a LatestVideoFragment or a PopularFragment. Ads are handed out in turn through
 * adPosition, which lives as long as the adapter.
 */
package com.gardaria.duastatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.gardaria.duastatus.R
import com.gardaria.duastatus.fragments.LatestVideoFragment
import com.gardaria.duastatus.fragments.PopularFragment
import com.gardaria.duastatus.utils.AdViewHolder
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MediaItem
import java.util.ArrayList

class QuotesAdapter(private val context: Context, private val quotesDataList: ArrayList<MediaItem>, private val fragment: Fragment) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    /**
     * Index into AppConfig.adList of the next ad to show. It moves on each time an ad row is
     * bound, including rebinds after scrolling, so which ad a row shows depends on bind order, not
     * on the row's position.
     */
    private var adPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        when (viewType) {
            1 -> {
                val adItem = LayoutInflater.from(parent.context).inflate(R.layout.ad_unified, parent, false)

                return AdViewHolder(adItem)
            }
            else -> {
                val menuItemHolder = LayoutInflater.from(parent.context).inflate(R.layout.row_latest, parent, false)
                return MenuItemHolder(menuItemHolder)
            }
        }


    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {

        // The type is worked out again from the item, so the casts below match the holder class
        // onCreateViewHolder built for this type.
        val viewType = getItemViewType(position)
        when (viewType) {
            0 -> {
                val menuItemHolder = holder as MenuItemHolder
                // The item's url field is shown as the row title.
                menuItemHolder.title.text = quotesDataList[position].url
                Glide.with(context).load(quotesDataList[position].path).into(menuItemHolder.image)
                // The listener captures this bind's position; each bind replaces the previous
                // listener with a new one.
                menuItemHolder.image.setOnClickListener {
                    if (fragment is LatestVideoFragment) {
                        fragment.onVideoClick(position)
                    } else if (fragment is PopularFragment) {
                        fragment.onVideoClicked(position)
                    }
                }

            }
            1 -> {

                // Example: with two loaded ads, successive ad binds show ad 0, then ad 1. The
                // third finds adPosition equal to 2, resets it to 0 and sets no ad on that row,
                // and the next ad bind starts again from ad 0. With an empty list, every ad bind
                // takes the reset branch.
                if (adPosition < AppConfig.adList.size) {

                    val ad = AppConfig.adList[adPosition]
                    populateAdView(ad, (holder as AdViewHolder).adView)

                    adPosition++

                } else {

                    adPosition = 0
                }
            }
            else -> {

                val menuItemHolder = holder as MenuItemHolder
                menuItemHolder.title.text = quotesDataList[position].url
                Glide.with(context).load(quotesDataList[position].path).into(menuItemHolder.image)
            }
        }

    }

    override fun getItemCount(): Int {
        return quotesDataList.size
    }

    override fun getItemViewType(position: Int): Int {

        // Only the value 2 selects an ad row; any other duration, including 0, gives a content
        // row.
        return if (quotesDataList[position].duration == 2) {
            1
        } else {
            0
        }
    }

    inner class MenuItemHolder internal constructor(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal var title: TextView = itemView.findViewById(R.id.lblTitle)
        internal var image: ImageView = itemView.findViewById(R.id.image)


    }

    /**
     * Copies the ad's headline, body and call-to-action into their views, then shows or hides each
     * optional asset. A missing icon, price, store, rating or advertiser makes its view INVISIBLE,
     * which keeps its space in the layout.
     */
    private fun populateAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        val icon = nativeAd.icon

        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // Attaches the ad to the view only after every asset view has been set.
        adView.setNativeAd(nativeAd)
    }

}
