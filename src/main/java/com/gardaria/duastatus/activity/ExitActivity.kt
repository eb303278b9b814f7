/*
 * Shows a closing screen where the user can rate the app, leave, or go back to the home screen,
 * above a grid of app entries and an optional banner ad. onCreate finds the three labels and
 * registers the activity itself as their click listener, so every tap goes through onClick and is
 * dispatched by view id. The grid is a three-column RecyclerView backed by AdsAdapter over
 * AppConfig.appList, and a banner ad is added only when a network is available.
 */
package com.gardaria.duastatus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.duastatus.R
import com.gardaria.duastatus.adapter.AdsAdapter
import com.gardaria.duastatus.utils.AppConfig

/**
 * Exit screen offering rate, exit and cancel actions above a three-column grid of
 * AppConfig.appList.
 */
class ExitActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Holds this activity; it is assigned in onCreate and read by onClick and the grid setup.
     */
    private var context: Context? = null
    private var exitLabel: TextView? = null
    private var rateLabel: TextView? = null
    private var cancelLabel: TextView? = null
    private var adLayout: LinearLayout? = null
    private var recyclerView: RecyclerView? = null

    override fun onClick(v: View?) {
        // Views other than the three labels, or a null view, fall through and do nothing.
        when (v?.id) {
            R.id.lblRate -> {
                try {
                    // The market scheme needs an installed store app to handle it; without one
                    // startActivity throws and the user gets a toast.
                    this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.context?.packageName)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "No app can open the store link.", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.lblExit -> {
                // Closes this activity and every activity below it in the task that shares its
                // affinity.
                finishAffinity()
            }
            R.id.lblCancel -> {
                // Cancel opens a new HomeActivity and then finishes this screen, rather than
                // returning to an existing one.
                val intent = Intent(this.context, HomeActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val context = this
        setContentView(R.layout.activity_exit)
        this.context = context

        adLayout = findViewById(R.id.layoutAdv) as LinearLayout?
        rateLabel = findViewById(R.id.lblRate) as TextView?

        exitLabel = findViewById(R.id.lblExit) as TextView?
        cancelLabel = findViewById(R.id.lblCancel) as TextView?
        recyclerView = findViewById(R.id.listAdv) as RecyclerView?
        val mLayoutManager = GridLayoutManager(this.context, 3)
        recyclerView?.setLayoutManager(mLayoutManager)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        // The !! cannot fail here because context was assigned a few lines above.
        recyclerView?.setAdapter(AdsAdapter(this.context!!, AppConfig.appList))

        // Registering the activity itself routes all three labels into onClick.
        rateLabel?.setOnClickListener(this)
        exitLabel?.setOnClickListener(this)
        cancelLabel?.setOnClickListener(this)

        // The same network check as elsewhere decides whether a banner is built and loaded.
        if (AppConfig.isNetworkAvailable(context)) {
            adLayout?.removeAllViews()
            val adView = AdView(context)
            adView.setAdSize(AdSize.SMART_BANNER)
            adView.setAdUnitId(AppConfig.bannerAdId)
            adLayout?.addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        }
    }
}
