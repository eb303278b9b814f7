/*
 * Shows search results as rows: a MediaItem's url field is the title and its path field is the
 * Glide image. Items whose duration field is 2 become ad_unified rows instead. getItemViewType
 * chooses the row type from that field, and tapping a result row passes its adapter position to
 * the activity's onVideoSelected.
 */
package com.gardaria.duastatus.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.duastatus.R
import com.gardaria.duastatus.activity.SearchVideoActivity
import com.gardaria.duastatus.utils.AdViewHolder
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MediaItem
import java.util.ArrayList

/**
 * Search results: each video's name (url field) and thumbnail (path field); duration 2 marks an
 * ad place.
 */
class SearchAdapter(private val activity: SearchVideoActivity, private val videoItems: ArrayList<MediaItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 1) AdViewHolder(inflater.inflate(R.layout.ad_unified, parent, false))
        else ResultHolder(inflater.inflate(R.layout.row_latest, parent, false))
    }

    /**
     * Ad rows get adList[0] only if a native ad is loaded; otherwise the inflated ad layout is
     * left unfilled.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ResultHolder) {
            holder.title.text = videoItems[position].url
            Glide.with(activity).load(videoItems[position].path).into(holder.image)
        } else if (AppConfig.adList.isNotEmpty()) {
            (holder as AdViewHolder).adView.setNativeAd(AppConfig.adList[0])
        }
    }

    override fun getItemCount(): Int {
        return videoItems.size
    }

    /**
     * Duration 2 is a flag here, not a length: it makes the row type 1, which is an ad row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (videoItems[position].duration == 2) 1 else 0
    }

    inner class ResultHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var title: TextView = itemView.findViewById(R.id.lblTitle)
        internal var image: ImageView = itemView.findViewById(R.id.image)

        init {
            itemView.setOnClickListener { activity.onVideoSelected(adapterPosition) }
        }
    }
}
