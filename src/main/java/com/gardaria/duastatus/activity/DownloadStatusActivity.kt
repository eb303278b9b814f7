/*
 * Plays a saved status video whose title and location arrive as the intent extras "name" and
 * "url", and lets the user delete or share that file. onCreate reads both extras, puts the title
 * in the action bar, gives the location to the ExoMedia VideoView so playback starts once it is
 * prepared, and adds a banner ad only when AppConfig reports a network. The location kept in
 * videoUrl is read again by the delete menu action and by the four share methods. Each of those
 * turns it into a File, and the share methods wrap that File in a FileProvider content URI.
 */
package com.gardaria.duastatus.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.duastatus.R
import com.gardaria.duastatus.utils.AppConfig
import java.io.File

class DownloadStatusActivity : AppCompatActivity() {

    private var title:String? = null
    /**
     * Used both as a URI for playback and as a plain file path for deleting and sharing, so one
     * string has to serve both uses.
     */
    private var videoUrl:String? = null
    private var adLayout : LinearLayout? = null
    private var videoView: VideoView? = null
    private var appContext: Context? = null

    /**
     * Handles the Cancel button of the delete dialog; an AlertDialog closes itself when a button
     * is pressed, so nothing else is needed.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            /* No op */
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val context = this
        setContentView(R.layout.activity_download_status)
        appContext = context

        title = intent.getStringExtra("name")
        videoUrl = intent.getStringExtra("url")
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(title)
        adLayout = findViewById(R.id.layoutAdv) as LinearLayout?

        videoView = findViewById(R.id.VideoView) as VideoView?

        try{
            // If the "url" extra is missing, Uri.parse throws; the empty catch swallows that and
            // any error from setVideoURI, leaving the player with no source.
            val uri = Uri.parse(videoUrl)
            videoView?.setVideoURI(uri)
        }catch (e:Exception){}

        // Playback starts automatically as soon as the player reports the video is prepared.
        videoView?.setOnPreparedListener(OnPreparedListener { videoView?.start() })

        // The banner is built in code only when a network is available; removeAllViews first
        // clears whatever the layout placed in the ad container.
        if (AppConfig.isNetworkAvailable(context)) {
            adLayout?.removeAllViews()
            val adView = AdView(context)
            adView.setAdSize(AdSize.SMART_BANNER)
            adView.setAdUnitId(AppConfig.bannerAdId)
            adLayout?.addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Deletion happens only after the user confirms with Ok; the boolean result of
            // File.delete is ignored and the screen closes either way.
            R.id.delet -> {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setMessage("Are you sure you want to delete this video ?")
                alertDialogBuilder.setTitle(resources.getString(R.string.app_name))
                alertDialogBuilder.setPositiveButton("Ok"){_, _ ->
                    val fdelete = File(videoUrl)
                    fdelete.delete()
                    finish()
                }
                alertDialogBuilder.setNegativeButton("Cancel", NoOpClickListener)
                alertDialogBuilder.show()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached by both handled items; any other item goes to the superclass instead.
        return  true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // Returning true makes the inflated menu visible.
        inflater.inflate(R.menu.menu1, menu)
        return true
    }

    fun whatsapp(v: View){
        // The !! throws if the "url" extra was missing; getUriForFile throws
        // IllegalArgumentException when the file lies outside the paths configured for this
        // authority.
        val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(videoUrl!!))
        val whatsappIntent = Intent()
        whatsappIntent.action = Intent.ACTION_SEND
        // Restricting the intent to one package means it fails with ActivityNotFoundException
        // instead of showing a chooser when that app is absent.
        whatsappIntent.setPackage("com.whatsapp")
        whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri)
        whatsappIntent.type = "image/jpeg"
        // Without this grant the receiving app could not open the content URI.
        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(whatsappIntent)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
        }

    }
    /**
     * Shares the video to the Facebook app with an empty text extra; uses the same URI, grant and
     * not-installed handling as whatsapp.
     */
    fun fb(v: View){
        val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(videoUrl!!))
        val facebookIntent = Intent()
        facebookIntent.action = Intent.ACTION_SEND
        facebookIntent.setPackage("com.facebook.katana")
        facebookIntent.putExtra(Intent.EXTRA_TEXT,"")
        facebookIntent.putExtra(Intent.EXTRA_STREAM, uri)
        facebookIntent.type = "video/mp4"
        facebookIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(facebookIntent)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(applicationContext, "Facebook Not Installed", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Shares the video to the Instagram app the same way as fb, with a toast if it is not
     * installed.
     */
    fun insta(v: View){
        val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(videoUrl!!))
        val instagramIntent = Intent()
        instagramIntent.action = Intent.ACTION_SEND
        instagramIntent.setPackage("com.instagram.android")
        instagramIntent.putExtra(Intent.EXTRA_TEXT,"")
        instagramIntent.putExtra(Intent.EXTRA_STREAM, uri)
        instagramIntent.type = "video/mp4"
        instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(instagramIntent)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(applicationContext, "Instagram Not Installed", Toast.LENGTH_SHORT).show()
        }


    }
    /**
     * Sends the file through a plain ACTION_SEND with no target package, so the system resolves
     * the receiving app; if none exists, the failure is ignored without a message.
     */
    fun download(v: View){
        val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(videoUrl!!))
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        share.putExtra(Intent.EXTRA_STREAM, uri)
        try {
            startActivity(share)
        } catch (ex: android.content.ActivityNotFoundException) {

        }
    }
}
