/*
 * Lets the user report one video, whose id comes from the launching intent's "videoId" extra. A
 * radio group picks the category, a text field holds the description, and a tap on the retry view
 * sends both. onCheckedChanged keeps reportCategory current; onClick checks the description and
 * calls submitReport. submitReport posts the fields through a VideoListRequest on the shared
 * Volley queue, while a non-cancelable progress dialog blocks input. A banner ad is loaded into
 * the ad container only if the network is available when the screen is created.
 */
package com.gardaria.duastatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.duastatus.R
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.VideoListRequest
import org.json.JSONObject

/**
 * The activity is its own click and checked-change listener, so onCreate registers this for the
 * retry view and the radio group.
 */
class ReportVideoActivity : AppCompatActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private var adContainer: LinearLayout? = null
    private var reportCategoryGroup: RadioGroup? = null
    private var descriptionInput: EditText? = null
    private var retryView: TextView? = null
    private var videoId: String? = null
    var progressDialog: ProgressDialog? = null
    private var appContext: Context? = null
    /**
     * Starts empty and stays so until a radio button is checked; a report sent before any choice
     * carries the empty string as its category.
     */
    private var reportCategory = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_video)
        videoId = intent.getStringExtra("videoId")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("Report Video")
        appContext = this
        // The dialog cannot be cancelled by the user, so only the request listeners in
        // submitReport remove it.
        progressDialog = ProgressDialog(appContext)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)
        adContainer = findViewById<LinearLayout>(R.id.layoutAdv)
        reportCategoryGroup = findViewById<RadioGroup>(R.id.rGroup)
        descriptionInput = findViewById<EditText>(R.id.txtDesc)
        retryView = findViewById<TextView>(R.id.txtRetry)
        reportCategoryGroup?.setOnCheckedChangeListener(this)
        retryView?.setOnClickListener(this)
        // The network is checked once at creation; when offline, no banner is added and none is
        // tried later.
        if (AppConfig.isNetworkAvailable(this)) {
            adContainer?.removeAllViews()
            val mAdView = AdView(this)
            mAdView.setAdSize(AdSize.SMART_BANNER)
            mAdView.setAdUnitId(AppConfig.bannerAdId)
            adContainer?.addView(mAdView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow in the action bar behaves exactly like the back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View?) {
        // Any text of length one or more passes, so a single space is accepted as a description.
        if (descriptionInput?.text.toString().length > 0) {
            submitReport(reportCategory, descriptionInput?.text.toString())
        } else {
            Toast.makeText(applicationContext, resources.getString(R.string.enter_desc), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Any other id, including -1 when the group is cleared, maps to "Other".
        reportCategory = when (checkedId) {
            R.id.rButton1 -> "Copyright"
            R.id.rButton2 -> "Sexual"
            else -> "Other"
        }
    }

    private fun submitReport(category: String, description: String) {
        // When offline, nothing happens: no dialog, no request and no message.
        if (AppConfig.isNetworkAvailable(appContext!!)) {
            val url = AppConfig.baseUrl + AppConfig.reportEndpoint
            progressDialog?.show()
            val params = HashMap<String, String>()
            // The !! throws if the activity was started without a "videoId" extra.
            params["video_id"] = videoId!!
            params["video_report"] = category
            params["report_description"] = description
            // The chosen category travels in video_report; this key carries the app name.
            params["video_report_cat"] = AppConfig.appName
            // The token comes from AppConfig.secureToken, which the splash screen fills from
            // preferences or the database.
            params["secure_token_key"] = AppConfig.secureToken

            val jsonObjReq = object : VideoListRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> {
                // Both listeners dismiss the dialog; because it is not cancelable, a listener that
                // never ran would leave it on screen.
                progressDialog?.dismiss()
                Toast.makeText(applicationContext, "Video Reported.", Toast.LENGTH_SHORT).show()
                // The description is cleared only on success; after an error it stays so the user
                // can send it again.
                descriptionInput?.setText("")
            }, Response.ErrorListener {
                progressDialog?.dismiss()
                Toast.makeText(applicationContext, "Video not reported, please try again.", Toast.LENGTH_SHORT).show()
            }) {}
            // Caching is off, so each report, even a repeated one, goes to the network.
            jsonObjReq.setShouldCache(false)
            MyApplication.instance.requestQueue.add(jsonObjReq)
        }
    }
}
