/*
 * Shows a list of promoted apps, each row an icon and a name read from a string map, and opens the
 * store page of the tapped app. onCreateViewHolder inflates row_ads, onBindViewHolder fills it
 * from vData by position, and the holder's click listener reads the same list at its current
 * adapter position, so vData must keep its order and size while rows are on screen.
 */
package com.gardaria.duastatus.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.duastatus.R
import java.util.ArrayList
import java.util.HashMap

class AdsAdapter(private val ctx: Context, vData: ArrayList<HashMap<String, String>>) : RecyclerView.Adapter<AdsAdapter.AdViewHolder>() {
    /**
     * Outside code can read the list, but only this class can replace it; it holds the same list
     * object the caller passed, not a copy.
     */
    var vData: ArrayList<HashMap<String, String>> = ArrayList()
        private set

    init {
        this.vData = vData
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdViewHolder {
        return AdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_ads, parent, false))
    }

    override fun onBindViewHolder(holder: AdViewHolder, position: Int) {
        // A map without the "icon" or "name" key yields null for that field.
        Glide.with(ctx).load(vData[position]["icon"]).into(holder.image)
        holder.name.text = vData[position]["name"]
    }

    override fun getItemCount(): Int {
        return vData.size
    }

    inner class AdViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var image: ImageView = itemView.findViewById(R.id.image)
        internal var name: TextView = itemView.findViewById(R.id.lblName)

        init {
            itemView.setOnClickListener {
                // A row that is being removed or rebound has no position to open.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The "store_link" value becomes the package id in a market: URI; if no app can
                // handle that URI, the catch below shows a short toast instead of letting the
                // exception escape.
                val uri = Uri.parse("market://details?id=" + vData[adapterPosition]["store_link"])

                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(ctx, "No app can open the store link.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
