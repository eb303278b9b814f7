/*
 * Binds a list of VideoStatus items to a RecyclerView. Each item gets either a row_latest row,
 * showing its title and a Glide-loaded image from its url, or an ad_unified row when its position
 * field is 2. getItemViewType picks the type from that field and onCreateViewHolder inflates by
 * it. Tapping a row hands its adapter position to the fragment's onItemClicked.
 */
package com.gardaria.duastatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.duastatus.R
import com.gardaria.duastatus.fragments.DownloadFragment
import com.gardaria.duastatus.utils.AdViewHolder
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.VideoStatus
import java.util.ArrayList

/**
 * Downloaded videos of the Downloads tab: file name and a frame of the file; position 2 marks an
 * ad place.
 */
class QuotesAdapter2(private val context: Context, private val downloads: ArrayList<VideoStatus>, private val fragment: DownloadFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 1) AdViewHolder(inflater.inflate(R.layout.ad_unified, parent, false))
        else DownloadHolder(inflater.inflate(R.layout.row_latest, parent, false))
    }

    /**
     * An ad row shows the first loaded native ad; while adList is empty the row is left as
     * inflated.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DownloadHolder) {
            holder.title.text = downloads[position].title
            Glide.with(context).load(downloads[position].url).into(holder.image)
        } else if (AppConfig.adList.isNotEmpty()) {
            (holder as AdViewHolder).adView.setNativeAd(AppConfig.adList[0])
        }
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    /**
     * Type 1 (ad) when the item's position field is 2, else 0. For example, an item at list index
     * 5 whose position field is 2 gets an ad row at index 5, so the field decides, not the list
     * index.
     */
    override fun getItemViewType(position: Int): Int {
        return if (downloads[position].position == 2) 1 else 0
    }

    inner class DownloadHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var title: TextView = itemView.findViewById(R.id.lblTitle)
        internal var image: ImageView = itemView.findViewById(R.id.image)

        init {
            itemView.setOnClickListener { fragment.onItemClicked(adapterPosition) }
        }
    }
}
