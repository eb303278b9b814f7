/*
 * Hosts a video-status screen whose three bottom-navigation tabs swap the latest, popular and
 * download fragments into MainFrame, plus an options menu for rating the app, searching videos and
 * the privacy policy. An interstitial is created and first requested in onCreate through setupAds,
 * requested again on resume if idle, and reloaded after each close. The search and privacy menu
 * items store their target in page and call showAdThenOpen, and whichever ad path ends opens the
 * matching activity. Because onAdClosed reads the page field when the ad closes, page must be set
 * before the ad is shown.
 */
package com.gardaria.duastatus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ashokvarma.bottomnavigation.BottomNavigationBar
import com.ashokvarma.bottomnavigation.BottomNavigationItem
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.duastatus.R
import com.gardaria.duastatus.fragments.DownloadFragment
import com.gardaria.duastatus.fragments.LatestVideoFragment
import com.gardaria.duastatus.fragments.PopularFragment
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.PrefsManager
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

class VideoStatusActivity : AppCompatActivity(), BottomNavigationBar.OnTabSelectedListener {
    private lateinit var context: Context
    private var bottomNavigationBar: BottomNavigationBar? = null
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: AdRequest? = null
    private var appSession: PrefsManager? = null
    /**
     * Target to open after an ad: 1 is search, 2 is privacy policy, and 0 (before any menu tap)
     * opens nothing when an ad closes. It is readable from outside but only this class writes it.
     */
    var page = 0
        private set
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_status)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Video Status"
        // The lateinit context must be set here, before any menu tap, because showAdThenOpen
        // passes it to StartAppAd.
        context = this@VideoStatusActivity
        appSession = PrefsManager.getOrCreate(context)
        appSession?.loadValues()
        setupAds()
        bottomNavigationBar = findViewById(R.id.bottom_navigation_bar)
        bottomNavigationBar?.addItem(
            BottomNavigationItem(
                R.drawable.home,
                resources.getString(R.string.latest)
            ).setActiveColorResource(R.color.colorPrimary)
        )
        bottomNavigationBar?.addItem(
            BottomNavigationItem(
                R.drawable.fire,
                resources.getString(R.string.popupar)
            ).setActiveColorResource(R.color.colorPrimary)
        )

        bottomNavigationBar?.addItem(
            BottomNavigationItem(
                R.drawable.ic_file_download_black_24dp,
                resources.getString(R.string.download)
            ).setActiveColorResource(R.color.colorPrimary)
        )
        // The tab listener is attached only after initialise, so this code commits the first
        // fragment itself, and the title stays "Video Status" until a tab is chosen.
        bottomNavigationBar?.setFirstSelectedPosition(0)
        bottomNavigationBar?.initialise()
        supportFragmentManager.beginTransaction().replace(R.id.MainFrame, LatestVideoFragment()).commit()
        bottomNavigationBar?.setTabSelectedListener(this)
    }

    override fun onResume() {
        super.onResume()
        try {
            // Skips the request while an ad is ready or already loading, so resuming does not
            // stack requests. If interstitialAd is null, the !! throws and the empty catch
            // swallows it.
            if(!interstitialAd!!.isLoaded && !interstitialAd!!.isLoading) {
                interstitialAd?.loadAd(adRequest)
            }
        }catch (e:Exception){

        }
    }

    /**
     * Positions follow the addItem order above (0 latest, 1 popular, 2 downloads), and any other
     * value changes nothing. Each selection commits a fresh fragment instance.
     */
    override fun onTabSelected(position: Int) {
        when (position) {
            0 -> {
                supportActionBar!!.title = resources.getString(R.string.latest_vs)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.MainFrame, LatestVideoFragment()).commit()
            }
            1 -> {
                supportActionBar!!.title = resources.getString(R.string.popupar_vs)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.MainFrame, PopularFragment()).commit()
            }
            2 -> {
                supportActionBar!!.title = resources.getString(R.string.my_download)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.MainFrame, DownloadFragment()).commit()
            }
        }
    }

    /**
     * Reselecting the current tab does nothing, so its fragment is not rebuilt.
     */
    override fun onTabUnselected(position: Int) {}
    override fun onTabReselected(position: Int) {}
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.rateus -> {
                val intent = Intent(Intent.ACTION_VIEW)
                // The market scheme is handled only by an installed store app. If none can take
                // it, startActivity throws and a toast is shown instead.
                intent.data = Uri.parse("market://details?id=${packageName}")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "No app can open the store link.", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            R.id.searchvideo -> {
                // Set before the ad is shown because the AdMob close listener reads this field.
                // The StartApp fallback uses the value passed as a parameter.
                page = 1
                showAdThenOpen(page)
                return true
            }
            R.id.privacy -> {
                page = 2
                showAdThenOpen(page)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu2, menu)
        return true
    }

    private fun setupAds() {
        // Built on the application instance, not this activity, and its close callback still
        // starts activities from this@VideoStatusActivity.
        interstitialAd = InterstitialAd(MyApplication.instance)
        interstitialAd?.setAdUnitId(AppConfig.nativeAdId)
        adRequest = AdRequest.Builder().build()
        interstitialAd?.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                // Uses whatever page holds at close time. For example, a search tap sets page to
                // 1, so closing the ad opens SearchVideoActivity.
                when (page) {
                    1 -> startActivity(
                        Intent(
                            this@VideoStatusActivity,
                            SearchVideoActivity::class.java
                        )
                    )
                    2 -> startActivity(
                        Intent(
                            this@VideoStatusActivity,
                            PrivacyPolicyActivity::class.java
                        )
                    )
                }
                // A shown interstitial is spent, so the next one is requested for a later ad turn.
                interstitialAd?.loadAd(adRequest)
            }

            override fun onAdLoaded() {}
        })
        // The first request is made at creation, so an ad may be ready by the first menu tap.
        interstitialAd?.loadAd(adRequest)
    }

    private fun showAdThenOpen(page: Int) {
        // When the interstitial is ready, navigation waits for onAdClosed. Otherwise a StartApp ad
        // is tried as a fallback.
        if (interstitialAd?.isLoaded!!) {
            interstitialAd?.show()
        } else {
            val startAppAd = StartAppAd(context)
            startAppAd.showAd(object : AdDisplayListener {
                // Closing the fallback ad opens the chosen page, and an ad that fails to display
                // opens it too (below), so the user reaches the page either way.
                override fun adHidden(ad: Ad?) {
                    when (page) {
                        1 -> startActivity(
                            Intent(
                                this@VideoStatusActivity,
                                SearchVideoActivity::class.java
                            )
                        )
                        2 -> startActivity(
                            Intent(
                                this@VideoStatusActivity,
                                PrivacyPolicyActivity::class.java
                            )
                        )
                    }
                }

                // A click alone opens nothing; navigation waits for adHidden or adNotDisplayed.
                override fun adDisplayed(ad: Ad) {}
                override fun adClicked(ad: Ad) {}
                override fun adNotDisplayed(ad: Ad) {
                    when (page) {
                        1 -> startActivity(
                            Intent(
                                this@VideoStatusActivity,
                                SearchVideoActivity::class.java
                            )
                        )
                        2 -> startActivity(
                            Intent(
                                this@VideoStatusActivity,
                                PrivacyPolicyActivity::class.java
                            )
                        )
                    }
                }
            })
        }
    }
}
