/*
 * Shows the privacy policy page in a WebView with a transparent background. When the network is
 * available, it also adds a banner ad to the ad container.
 */
package com.gardaria.duastatus.activity

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.duastatus.R
import com.gardaria.duastatus.utils.AppConfig

class PrivacyPolicyActivity : AppCompatActivity() {

    private var adLayout: LinearLayout? = null
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Privacy Policy"

        adLayout = findViewById(R.id.layoutAdv)
        webView = findViewById(R.id.webview1)
        // A transparent WebView background lets the layout behind it show through.
        webView?.setBackgroundColor(Color.TRANSPARENT)
        webView?.loadUrl("http://policy.example/privacy/app/")

        val context = this
        // The banner is built only when a connection exists; the page itself is requested either
        // way.
        if (AppConfig.isNetworkAvailable(context)) {
            adLayout?.removeAllViews()

            val adView = AdView(context)
            adView.adSize = AdSize.SMART_BANNER
            adView.adUnitId = AppConfig.bannerAdId
            adLayout?.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The action bar's up arrow acts like the back button and closes this screen.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
