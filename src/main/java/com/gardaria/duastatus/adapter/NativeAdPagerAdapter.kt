/*
 * Builds the pages of a ViewPager from a list of Language items: each page shows either an image
 * loaded with Glide or a native ad taken from AppConfig.adList. instantiateItem inflates a page
 * that holds both an ad area and a data area, shows one and hides the other based on the item's
 * count, and returns the page view itself as the page key. isViewFromObject and destroyItem depend
 * on that key being the view. bindNativeAd fills the registered ad asset views from a loaded
 * UnifiedNativeAd and attaches the ad last.
 */
package com.gardaria.duastatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.gardaria.duastatus.R
import com.gardaria.duastatus.utils.Language
import com.gardaria.duastatus.utils.AppConfig

/**
 * Pager adapter that shows image items and, for items of type 2, native ads.
 */
class NativeAdPagerAdapter(private val context: Context, private val images: ArrayList<Language>) : PagerAdapter() {
    /**
     * Index into AppConfig.adList shared by every ad slot this adapter builds; it is never
     * reset by the item position.
     */
    private var adPos: Int = 0

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view === o
    }

    /**
     * Inflates without attaching (false) so the page can be added to the pager explicitly further
     * down.
     */
    override fun instantiateItem(container: View, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.row_pager, container as ViewGroup, false)

        // Get a reference to the ad view
        val adView = itemView.findViewById(R.id.ad_view) as com.google.android.gms.ads.formats.UnifiedNativeAdView

        // Register the media view and the other asset views
        adView.mediaView = adView.findViewById(R.id.ad_media) as MediaView
        // Each asset view must be registered on the UnifiedNativeAdView before bindNativeAd casts
        // and fills it.
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        val imgViewIcon = itemView.findViewById(R.id.imgviewphotos) as ImageView
        val advLayout = itemView.findViewById(R.id.layoutAdv) as RelativeLayout
        val dataLayout = itemView.findViewById(R.id.layoutData) as RelativeLayout
        // A count of 2 marks an ad page; any other value shows the image named by the item.
        if (images[position].count == 2) {
            advLayout.visibility = View.VISIBLE
            dataLayout.visibility = View.GONE

            // Show the next loaded native ad, starting over once all were used
            if (adPos < AppConfig.adList.size) {
                // With two loaded ads, successive ad pages get ad 0, ad 1, then no ad while adPos
                // resets, then ad 0 again; ad pages are counted in the order the pager creates
                // them, not by position.
                val nativeAd = AppConfig.adList.get(adPos)
                bindNativeAd(nativeAd, adView)
                adPos += 1
            } else {
                adPos = 0
            }
        } else
        {
            advLayout.visibility = View.GONE
            dataLayout.visibility = View.VISIBLE
            // The item's name is passed to Glide as the image source.
            Glide.with(context).load(images[position].name).into(imgViewIcon)
        }

        (container as ViewPager).addView(itemView)
        // The returned view doubles as the key the pager later hands to isViewFromObject and
        // destroyItem.
        return itemView
    }

    /**
     * The key is the view returned by instantiateItem, so this cast requires row_pager's root to
     * be a RelativeLayout.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as RelativeLayout)
    }

    /**
     * The casts below require the registered asset views to be a TextView, Button, ImageView or
     * RatingBar as used here.
     */
    private fun bindNativeAd(nativeAd: UnifiedNativeAd, adView: com.google.android.gms.ads.formats.UnifiedNativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        val icon = nativeAd.icon

        // Optional assets that are absent are made INVISIBLE, not GONE, so they keep their space
        // and the ad layout does not shift.
        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else
        {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else
        {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else
        {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else
        {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else
        {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // Attach the native ad to the populated view
        adView.setNativeAd(nativeAd)
    }
}
