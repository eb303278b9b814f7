/*
 * Shows video thumbnails from a list of string maps and, on tap, opens VideoDetailActivity for
 * that video and closes the current screen. onBindViewHolder loads only the "VideoImage" value.
 * The click listener reads the other keys of the same map at the holder's adapter position and
 * passes them on as extras, so the list must not change order while rows are visible.
 */
package com.gardaria.duastatus.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.gardaria.duastatus.R
import com.gardaria.duastatus.activity.VideoDetailActivity
import java.util.ArrayList
import java.util.HashMap

class VideoAdapter(private val context: Context, private val videoData: ArrayList<HashMap<String, String>>) : androidx.recyclerview.widget.RecyclerView.Adapter<VideoAdapter.VideoHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder {
        return VideoHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_latest1, parent, false))
    }

    override fun onBindViewHolder(holder: VideoHolder, position: Int) {
        Glide.with(context).load(videoData[position]["VideoImage"]).into(holder.thumbnail)
    }

    override fun getItemCount(): Int {
        return videoData.size
    }

    inner class VideoHolder internal constructor(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal var thumbnail: ImageView = itemView.findViewById(R.id.image)

        init {
            itemView.setOnClickListener {
                // Each extra is a String, and it is null when its key is missing from the map.
                val intent = Intent(context, VideoDetailActivity::class.java)
                intent.putExtra("VideoLink", videoData[adapterPosition]["VideoLink"])
                intent.putExtra("VideoName", videoData[adapterPosition]["VideoName"])
                intent.putExtra("view", videoData[adapterPosition]["view"])
                intent.putExtra("download", videoData[adapterPosition]["download"])
                intent.putExtra("videoId", videoData[adapterPosition]["videoId"])
                context.startActivity(intent)
                (context as Activity).finish()

            }
        }
    }
}
