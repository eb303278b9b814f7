/*
 * Feeds the image grid. Glide loads each Language item's name as an image into a row_latest1 cell,
 * and items whose count field is 2 become ad_unified cells that show the first loaded native ad.
 * Tapping an image calls showAdAndOpen on the hosting ImageStatusActivity with the cell's adapter
 * position.
 */
package com.gardaria.duastatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.duastatus.R
import com.gardaria.duastatus.activity.ImageStatusActivity
import com.gardaria.duastatus.utils.AdViewHolder
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.Language
import java.util.ArrayList

/**
 * Image grid of ImageStatusActivity: an item's name is its image URL; count 2 marks an ad place.
 */
class WallpaperAdapter(private val context: Context, private val wallpapers: ArrayList<Language>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 1) AdViewHolder(inflater.inflate(R.layout.ad_unified, parent, false))
        else WallpaperHolder(inflater.inflate(R.layout.row_latest1, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is WallpaperHolder) {
            Glide.with(context).load(wallpapers[position].name).into(holder.image)
        } else if (AppConfig.adList.isNotEmpty()) {
            (holder as AdViewHolder).adView.setNativeAd(AppConfig.adList[0])
        }
    }

    override fun getItemCount(): Int {
        return wallpapers.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (wallpapers[position].count == 2) 1 else 0
    }

    inner class WallpaperHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var image: ImageView = itemView.findViewById(R.id.image)

        init {
            // The context is cast to ImageStatusActivity, so this adapter may only be built with
            // that activity as its context; the listener sits on the image, not on the whole cell.
            image.setOnClickListener { (context as ImageStatusActivity).showAdAndOpen(adapterPosition) }
        }
    }
}
