/*
 * Shows the entries of the shared AppConfig.imageStatuses list in a swipeable pager, starting at
 * the index passed in the "pos" extra, with a banner ad when the network is available.
 * currentPosition follows the page the user lands on. Each share or download handler loads that
 * entry's image through Glide into the bitmap field, then hands off to shareImage or saveImage.
 * Both of those write the bitmap as a JPEG into the status folder on external storage, and
 * shareImage then sends the file to one app through an ACTION_SEND intent. A non-cancelable
 * progress dialog stays up through the whole load-and-write sequence.
 */
package com.gardaria.duastatus.activity

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.duastatus.R
import com.gardaria.duastatus.adapter.NativeAdPagerAdapter
import com.gardaria.duastatus.utils.AppConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageDetailActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    private var adapter: NativeAdPagerAdapter? = null
    private var adLayout: LinearLayout? = null
    private var buttonLayout: LinearLayout? = null

    private lateinit var context: Context

    /**
     * Start index read from the intent; it stays fixed while the user pages.
     */
    private var position: Int = 0
    /**
     * Index of the page now shown; every share and download handler picks the image to act on from
     * here.
     */
    private var currentPosition: Int = 0

    /**
     * Holds the last bitmap delivered by Glide; saveImage and shareImage compress whatever is
     * stored here, so it must be set just before they run.
     */
    var bitmap: Bitmap? = null
    /**
     * Created in onCreate; saveImage and shareImage dereference it with !!, so they must not run
     * before onCreate.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * {@inheritDoc}
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * {@inheritDoc}
     */
    override fun onPageSelected(position: Int) {
        // The pager position indexes AppConfig.imageStatuses directly, because the adapter is
        // built over that same list.
        currentPosition = position
        // Entries with count 2 are the ad placeholders that the list screen inserts after every
        // sixth image. They carry no image, so the share and download buttons are hidden for them.
        if (AppConfig.imageStatuses[currentPosition].count == 2) {
            buttonLayout?.visibility = View.GONE
        } else {
            buttonLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_detail)

        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Image Status"

        context = this

        // The index refers to AppConfig.imageStatuses, the shared list that includes ad
        // placeholders, so the same index works for both the grid and this pager.
        position = intent.getIntExtra("pos", 0)
        // The listener is added only after currentItem is set, so onPageSelected does not report
        // the starting page. This assignment makes an action taken before any swipe use the start
        // index.
        currentPosition = position

        viewPager = findViewById(R.id.pager)
        adLayout = findViewById(R.id.layoutAdv)
        buttonLayout = findViewById(R.id.layoutButton)

        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage("Please Wait..")
        progressDialog?.setCancelable(false)

        adapter = NativeAdPagerAdapter(context, AppConfig.imageStatuses)
        // The adapter is attached before currentItem is set, so the pager has pages to move to.
        viewPager?.adapter = adapter
        viewPager?.currentItem = position
        viewPager?.addOnPageChangeListener(this)

        if (AppConfig.isNetworkAvailable(context)) {
            // Earlier views are cleared so that only one banner sits in the container.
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

        return when (id) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * The four handlers share the same shape: show the dialog, load the current entry's name as a
     * Bitmap, then store it and continue. The View argument is unused.
     */
    fun whatsapp(v: View) {
        progressDialog?.show()
        // The image is fetched as a Bitmap by Glide before sharing; the dialog stays up until
        // shareImage dismisses it, or until the load fails.
        Glide.with(context)
                .asBitmap()
                .load(AppConfig.imageStatuses[currentPosition].name)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Stored in the field because shareImage reads the bitmap from there, not
                        // from a parameter.
                        bitmap = resource
                        shareImage("whatsapp")
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // On failure only the dialog is closed, and no message is shown.
                        progressDialog?.dismiss()
                    }
                })
    }

    /**
     * Same flow as whatsapp, but passes "fb", which shareImage handles in its last branch.
     */
    fun fb(v: View) {
        progressDialog?.show()
        Glide.with(context)
                .asBitmap()
                .load(AppConfig.imageStatuses[currentPosition].name)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        bitmap = resource
                        shareImage("fb")
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        progressDialog?.dismiss()
                    }
                })
    }

    /**
     * Same flow, but passes "insta" to shareImage.
     */
    fun insta(v: View) {
        progressDialog?.show()
        Glide.with(context)
                .asBitmap()
                .load(AppConfig.imageStatuses[currentPosition].name)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        bitmap = resource
                        shareImage("insta")
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        progressDialog?.dismiss()
                    }
                })
    }

    /**
     * Same load, but it ends in saveImage instead of a share.
     */
    fun download(v: View) {
        progressDialog?.show()
        Glide.with(context)
                .asBitmap()
                .load(AppConfig.imageStatuses[currentPosition].name)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        bitmap = resource
                        saveImage()
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        progressDialog?.dismiss()
                    }
                })
    }

    /**
     * Writes the loaded bitmap to a new JPEG file in the status folder.
     */
    fun saveImage() {
        // The JPEG is encoded fully in memory at quality 100 before any file is touched.
        val bytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = File(Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.statusFolder + "/")
        // If the folder does not exist it is created here. If that fails, the write below throws
        // and the catch reports it.
        if (!path.isDirectory) {
            path.mkdir()
        }
        val path1 = path.absolutePath

        val now = System.currentTimeMillis()
        // The name is the folder name followed by the current time in milliseconds. For a folder
        // named F and a time of 12345, the file is F12345.jpg.
        val fileName = AppConfig.statusFolder + now + ".jpg"

        val file = File(path1, fileName)
        try {
            file.createNewFile()

            val fo = FileOutputStream(file)
            fo.write(bytes.toByteArray())
            fo.close()
            Toast.makeText(applicationContext, "Image saved successfully", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(applicationContext, "Image could not be saved.", Toast.LENGTH_LONG).show()
        }

        // The dialog is closed after both success and failure; the !! assumes onCreate has run.
        if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Repeats the write steps of saveImage, then sends the new file. type selects the target
     * package, and any value other than "whatsapp" or "insta", such as "fb", takes the last
     * branch.
     */
    fun shareImage(type: String) {
        val bytes = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = File(Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.statusFolder + "/")
        if (!path.isDirectory) {
            path.mkdir()
        }
        val path1 = path.absolutePath

        val now = System.currentTimeMillis()
        val fileName = AppConfig.statusFolder + now + ".jpg"

        val file = File(path1, fileName)
        try {
            file.createNewFile()

            val fo = FileOutputStream(file)
            fo.write(bytes.toByteArray())
            fo.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // Without the file there is nothing to share.
            Toast.makeText(applicationContext, "Image could not be saved.", Toast.LENGTH_LONG).show()
            progressDialog?.dismiss()
            return
        }

        when (type) {
            "whatsapp" -> {
                val whatsappIntent = Intent(Intent.ACTION_SEND)
                // The file goes out as a content URI of the app's FileProvider, which the grant
                // below lets the target app read.
                val photoURI = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority), file)

                // setPackage limits the intent to that one app. If the app is missing,
                // startActivity throws ActivityNotFoundException and a toast is shown instead.
                whatsappIntent.setPackage("com.whatsapp")
                whatsappIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                whatsappIntent.type = "image/jpeg"

                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(whatsappIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
            "insta" -> {
                val instagramIntent = Intent(Intent.ACTION_SEND)
                val uri = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority), file)
                instagramIntent.setPackage("com.instagram.android")
                instagramIntent.putExtra(Intent.EXTRA_STREAM, uri)
                instagramIntent.type = "image/jpeg"
                instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(instagramIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Instagram have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val facebookIntent = Intent(Intent.ACTION_SEND)
                val fbUri = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority), file)
                facebookIntent.setPackage("com.facebook.katana")
                facebookIntent.putExtra(Intent.EXTRA_STREAM, fbUri)
                facebookIntent.type = "image/jpeg"
                facebookIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                try {
                    startActivity(facebookIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Facebook have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Reached after every branch, including when the target app is missing, so the dialog
        // closes whether or not the share started.
        if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }
}
