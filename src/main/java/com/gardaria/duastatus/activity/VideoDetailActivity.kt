/*
 * Plays one video named by the launching Intent, downloads it with DownloadManager and, when the
 * download finishes, hands the file to a fixed app package to share, while showing banner,
 * interstitial and StartApp ads. onCreate reads the extras, sets up the ads and the permission
 * list, starts playback, registers the completion receiver and fetches related videos over Volley.
 * Download taps, ad close callbacks and the permission result all lead into startDownload.
 * startDownload sets fileName and the receiver rebuilds the file path from it. logAction posts
 * each view and download to the server.
 */
package com.gardaria.duastatus.activity

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.gardaria.duastatus.R
import com.gardaria.duastatus.adapter.VideoAdapter
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.VideoListRequest
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class VideoDetailActivity : AppCompatActivity(), View.OnClickListener {

    private var videoName: String? = null
    /**
     * Read from the "VideoLink" extra; the same URL is played and downloaded, and every download
     * path asserts it is non-null.
     */
    var videoLink: String? = null
    private var videoId: String? = null
    private var relatedRecyclerView: RecyclerView? = null
    /**
     * Each map holds the keys videoId, VideoName, VideoImage, VideoLink, view and download, and
     * the list is rebuilt on each related-videos response.
     */
    private var relatedVideos: ArrayList<HashMap<String, String>>? = null
    private var videoView: VideoView? = null
    private var downloadButton: ImageView? = null
    private var downloadManager: DownloadManager? = null
    private var adLayout: LinearLayout? = null
    lateinit var context: Context
    /**
     * Set by startDownload to a millisecond timestamp plus ".mp4". The receiver reads whatever
     * value it holds at completion, so only the most recent download's file is looked up.
     */
    var fileName: String? = null
    /**
     * Starts at 0 and becomes 1 once any download path runs; no shown code sets it back. The
     * receiver shares the file when it is 1 and only shows a toast when it is 0.
     */
    var downloadStatus = 0
    private var downloadReceiver: BroadcastReceiver? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept so that the same request can reload the interstitial after each close.
     */
    private var adRequest: AdRequest? = null

    /**
     * Only the download button is handled. Each path sets downloadStatus, then either starts the
     * download or asks for permissions, and then logs "download".
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgDownload -> {
                // Every second download click shows an interstitial, or a StartApp ad when none is loaded
                if (AppConfig.clickCount == 2) {
                    // Example: with clickCount at 1, a tap takes the else branch, which raises it
                    // to 2 and downloads at once. The next tap sees 2, resets it to 1 and shows an
                    // ad first, so that download runs only from the ad's callback.
                    AppConfig.clickCount = 1
                    // The interstitial is loaded in setupAds and again after it is closed; while
                    // none is ready, the ad turn falls back to StartApp.
                    if (interstitialAd?.isLoaded!!) interstitialAd?.show() else {
                        val startAppAd = StartAppAd(context)
                        // adNotDisplayed and adHidden both run the download, so it starts whether
                        // the StartApp ad fails or is dismissed. adDisplayed and adClicked do
                        // nothing, so the download waits until the ad is hidden.
                        startAppAd.showAd(object : AdDisplayListener {
                        override fun adNotDisplayed(ad: Ad) {
                            downloadStatus = 1
                            try {
                                if (hasPermissions()) {
                                    Toast.makeText(applicationContext, this@VideoDetailActivity.resources.getString(R.string.download_start), Toast.LENGTH_LONG).show()
                                    startDownload(videoLink!!)
                                } else {
                                    // The request is asynchronous. Its answer arrives in
                                    // onRequestPermissionsResult, which starts the download
                                    // without showing another ad.
                                    ActivityCompat.requestPermissions(this@VideoDetailActivity, permissions, PERMISSION_REQUEST_CODE)
                                }
                            } catch (exception: Exception) {
                                Toast.makeText(applicationContext, "Download failed.", Toast.LENGTH_LONG).show()
                            }
                            // This runs right after the download is queued or the permission
                            // prompt opens, so it reports the tap and not a finished download.
                            logAction("download")
                        }

                        override fun adDisplayed(ad: Ad) {
                        }

                        override fun adHidden(ad: Ad) {
                            downloadStatus = 1
                            try {
                                if (hasPermissions()) {
                                    Toast.makeText(applicationContext, this@VideoDetailActivity.resources.getString(R.string.download_start), Toast.LENGTH_LONG).show()
                                    startDownload(videoLink!!)
                                } else {
                                    ActivityCompat.requestPermissions(this@VideoDetailActivity, permissions, PERMISSION_REQUEST_CODE)
                                }
                            } catch (exception: Exception) {
                                Toast.makeText(applicationContext, "Download failed.", Toast.LENGTH_LONG).show()
                            }
                            logAction("download")
                        }

                        override fun adClicked(ad: Ad) {
                        }
                    })
                    }
                } else {
                    // This is the non-ad turn: the count is raised so that the next tap takes the
                    // ad branch.
                    AppConfig.clickCount = AppConfig.clickCount + 1
                    downloadStatus = 1
                    try {
                        if (hasPermissions()) {
                            Toast.makeText(applicationContext, this@VideoDetailActivity.resources.getString(R.string.download_start), Toast.LENGTH_LONG).show()
                            startDownload(videoLink!!)
                        } else {
                            ActivityCompat.requestPermissions(this@VideoDetailActivity, permissions, PERMISSION_REQUEST_CODE)
                        }
                    } catch (exception: Exception) {
                        Toast.makeText(applicationContext, "Download failed.", Toast.LENGTH_LONG).show()
                    }
                    logAction("download")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_detail)

        context = this
        videoName = intent.getStringExtra("VideoName")
        videoLink = intent.getStringExtra("VideoLink")
        videoId = intent.getStringExtra("videoId")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = videoName

        setupAds()

        // permissions is lateinit, so hasPermissions would throw if it ran before this assignment;
        // download taps can only arrive after onCreate has finished.
        permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE
            )

        // This runs after context is assigned, because logAction passes context to the network
        // check.
        logAction("view")
        relatedRecyclerView = findViewById<View>(R.id.relatedRecyclerView) as RecyclerView?
        videoView = findViewById<View>(R.id.VideoView) as VideoView?
        adLayout = findViewById(R.id.layoutAdv)
        downloadButton = findViewById<View>(R.id.imgDownload) as ImageView?
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        // Errors from setting the URI are swallowed, so a bad link leaves the player empty but the
        // screen still opens.
        try {
            videoView?.setVideoURI(Uri.parse(videoLink))
        } catch (exception: Exception) {
        }

        // Playback starts only when the player reports that it is prepared, not as soon as the URI
        // is set.
        videoView?.setOnPreparedListener { videoView?.start() }
        downloadButton?.setOnClickListener(this)
        val horizontalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        relatedRecyclerView?.setLayoutManager(horizontalLayoutManager)
        relatedRecyclerView?.setItemAnimator(DefaultItemAnimator())
        // Registered before the user can tap download, so no completion broadcast from this screen
        // is missed.
        registerDownloadReceiver()
        loadRelatedVideos()

        if (AppConfig.isNetworkAvailable(context)) {
            // The layout is cleared first so that it holds exactly one banner AdView.
            adLayout?.removeAllViews()
            val adView = AdView(context)
            adView.setAdSize(AdSize.SMART_BANNER)
            adView.setAdUnitId(AppConfig.bannerAdId)
            adLayout?.addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        }
    }

/**
 * Up navigation behaves like Back. The report item forwards videoId to ReportVideoActivity, and
 * any other item goes to the superclass.
 */
override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            return true
        }
        R.id.reporvideo -> {
            val intent = Intent(context, ReportVideoActivity::class.java)
            intent.putExtra("videoId", videoId)
            startActivity(intent)
            return true
        }
        else -> {
            return super.onOptionsItemSelected(item)
        }
    }
}

override fun onCreateOptionsMenu(menu: Menu): Boolean {
    val inflater = menuInflater
    // Returning true makes the inflated menu visible.
    inflater.inflate(R.menu.menu, menu)
    return true
}

private fun startDownload(url: String) {
    // This folder must match the one given to setDestinationUri and the one the
    // receiver rebuilds. If they differ, the finished file is never found for sharing.
    val direct = File(Environment.getExternalStorageDirectory().path + "/" + AppConfig.videoFolder)
    if (!direct.exists()) direct.mkdirs()

    // Example: a tap at millisecond 123456789 gives the name 123456789.mp4, so repeated downloads
    // of the same video do not overwrite each other.
    fileName = System.currentTimeMillis().toString() + ".mp4"
    // A timestamp string has no spaces, so this replacement leaves the name unchanged.
    fileName = fileName!!.replace(" ".toRegex(), "")

    val uri = Uri.parse(url)
    val request = DownloadManager.Request(uri)

    // Wi-Fi and mobile data are both allowed, but with roaming disabled the download waits while
    // the device is roaming.
    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
    request.setAllowedOverRoaming(false)
    request.setTitle(videoName)
    request.setDescription(videoName)
    request.setDestinationUri(Uri.fromFile(File(direct, fileName!!)))

    // The scanner pass makes the finished video visible to gallery apps.
    request.allowScanningByMediaScanner()
    // The system notification stays up both during the download and after it completes.
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

    // The returned download id is not kept. The receiver finds the file by its rebuilt path and
    // not by id.
    downloadManager?.enqueue(request)
}

/**
 * Posts the app name as category_name, together with the token, to the random-video endpoint, and
 * fills the horizontal list from the "data" array of the response.
 */
private fun loadRelatedVideos() {
    val params = HashMap<String, String>()
    val url = AppConfig.baseUrl + AppConfig.randomVideoLimitEndpoint

    params["category_name"] = AppConfig.appName
    params["secure_token_key"] = AppConfig.secureToken

    // The empty object body subclasses VideoListRequest without overriding anything.
    val relatedRequest: VideoListRequest = object : VideoListRequest(
        Request.Method.POST,
        url,
        params,
        Response.Listener<JSONObject> { response ->
            try {
                val jsonArray = response.getJSONArray("data")
                relatedVideos = ArrayList()
                var i = 0
                val size = jsonArray.length()
                while (i < size) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val hash = HashMap<String, String>()
                    hash["videoId"] = jsonObject.getString("video_id")
                    hash["VideoName"] = jsonObject.getString("video_disp_name")
                    hash["VideoImage"] = jsonObject.getString("video_thumbnail")
                    hash["VideoLink"] = jsonObject.getString("video_name")
                    hash["view"] = jsonObject.getString("user_view")
                    hash["download"] = jsonObject.getString("user_download")
                    relatedVideos?.add(hash)
                    // The adapter is attached once, after the last item is parsed. Example: with 3
                    // items it is set at i = 2. An empty array, or a missing key that throws
                    // mid-loop, leaves the list without a new adapter.
                    if (i == jsonArray.length() - 1) {
                        relatedRecyclerView?.adapter = VideoAdapter(context, relatedVideos!!)
                    }
                    i++
                }
            } catch (exception: JSONException) {
            }
        },
        VideoFetchErrorListener
    ) {}
    // Caching is off, so each opening fetches a fresh random set.
    relatedRequest.setShouldCache(false)
    MyApplication.instance.requestQueue.add(relatedRequest)
}

private fun registerDownloadReceiver() {
    // Registered on every onCreate and unregistered in onDestroy, this receiver fires for any
    // DownloadManager completion while the activity is alive.
    val intentFilter = IntentFilter("android.intent.action.DOWNLOAD_COMPLETE")
    downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The exists check means that no share starts when the file named by the last fileName
            // is absent at completion time.
            if (downloadStatus == 1) {
                // Share the finished download to WhatsApp
                val mPath = Environment.getExternalStorageDirectory().path + "/" + AppConfig.videoFolder + "/" + fileName
                val file = File(mPath)
                if (file.exists()) {
                    val newFileUri: Uri
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        newFileUri = FileProvider.getUriForFile(this@VideoDetailActivity.context, getString(R.string.file_provider_authority), file)
                    } else {
                        newFileUri = Uri.parse(file.toURI().toString())
                    }
                    val share = Intent()
                    share.setAction(Intent.ACTION_SEND)
                    share.setPackage("com.whatsapp")
                    share.putExtra(Intent.EXTRA_STREAM, newFileUri)
                    share.setType("video/mp4")
                    // The read grant lets the receiving app open the content URI without holding
                    // storage permission itself.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        startActivity(share)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Toast.makeText(applicationContext, "Download Completed.", Toast.LENGTH_LONG).show()
            }
        }
    }
    registerReceiver(downloadReceiver, intentFilter)
}

override fun onDestroy() {
    // This pairs with the registration in onCreate; each activity instance registers and
    // unregisters its own receiver.
    unregisterReceiver(downloadReceiver)
    super.onDestroy()
}

/**
 * Returns false at the first permission that is not granted, so all three must be granted.
 * ACCESS_NETWORK_STATE is a normal permission that is granted at install.
 */
private fun hasPermissions(): Boolean {
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    when (requestCode) {
        PERMISSION_REQUEST_CODE -> {
            // The check reads the live permission state again instead of grantResults, so the
            // download starts only when every listed permission is now granted.
            if (hasPermissions()) {
                Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                startDownload(videoLink!!)
            } else {
                // A denied permission is not asked for again here, so a refusal cannot loop; the
                // next download tap asks once more.
                Toast.makeText(applicationContext, "Permission denied, the video cannot be downloaded.", Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * Without a network nothing is sent and nothing is queued for later. The post carries the action,
 * the video id and the token.
 */
private fun logAction(action: String) {
    if (AppConfig.isNetworkAvailable(context)) {
        val url = AppConfig.baseUrl + AppConfig.setDownloadEndpoint
        val params = HashMap<String, String>()
        params["action_status"] = action
        params["video_id"] = videoId!!
        params["secure_token_key"] = AppConfig.secureToken
        val request = ActionRequest(
            Request.Method.POST,
            url,
            params,
            ActionResponseListener,
            ActionErrorListener
        )
        request.setShouldCache(false)
        MyApplication.instance.requestQueue.add(request)
    }
}

/**
 * Adds no behaviour to VideoListRequest; it only gives action posts their own type.
 */
internal class ActionRequest(
    method: Int,
    requestUrl: String,
    requestParams: Map<String, String>,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : VideoListRequest(method, requestUrl, requestParams, listener, errorListener)

/**
 * Responses to action posts are discarded.
 */
private object ActionResponseListener : Response.Listener<JSONObject> {
   override fun onResponse(response: JSONObject?) {}
}

/**
 * Failed action posts are dropped silently and not retried.
 */
private object ActionErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {}
}

private object VideoFetchErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {}
}

private lateinit var permissions: Array<String>
/**
 * Only this request code is handled in onRequestPermissionsResult.
 */
private val PERMISSION_REQUEST_CODE = 111

private fun setupAds() {
    // Built with the application context, and its unit id is taken from AppConfig.nativeAdId.
    interstitialAd = InterstitialAd(MyApplication.instance)
    interstitialAd?.setAdUnitId(AppConfig.nativeAdId)
    adRequest = AdRequest.Builder().build()
    interstitialAd?.setAdListener(object : AdListener() {
        override fun onAdLoaded() {}
        // Closing the interstitial is what starts the download on an ad turn, in the same way as
        // the StartApp callbacks.
        override fun onAdClosed() {
            downloadStatus = 1
            try {
                if (hasPermissions()) {
                    Toast.makeText(applicationContext, this@VideoDetailActivity.resources.getString(R.string.download_start), Toast.LENGTH_LONG).show()
                    startDownload(videoLink!!)
                } else {
                    ActivityCompat.requestPermissions(this@VideoDetailActivity, permissions, PERMISSION_REQUEST_CODE)
                }
            } catch (exception: Exception) {
                Toast.makeText(applicationContext, "Download failed.", Toast.LENGTH_LONG).show()
            }
            logAction("download")
            // A shown interstitial is spent, so the next one is requested for a later ad turn.
            interstitialAd?.loadAd(adRequest)
        }
    })
    // The interstitial is requested when the screen opens and again after each one is closed.
    interstitialAd?.loadAd(adRequest)
}
}
