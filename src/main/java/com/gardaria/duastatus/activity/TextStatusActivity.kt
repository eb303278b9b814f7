/*
 * Fetches a list of text statuses with a form POST and shows each one as a line in a ListView.
 * onCreate wires the views and a blocking progress dialog, then calls loadTexts; the retry text
 * calls loadTexts again. When offline, loadTexts shows the connection panel at once. Otherwise it
 * queues a VideoListRequest whose listeners fill the texts list, set the adapter and hide or show
 * the panel. The progress dialog is shown before each request and dismissed on every answer,
 * whether it succeeds or fails.
 */
package com.gardaria.duastatus.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.gardaria.duastatus.R
import com.gardaria.duastatus.utils.AppConfig
import com.gardaria.duastatus.utils.MyApplication
import com.gardaria.duastatus.utils.VideoListRequest
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * Lists the text statuses that the text status endpoint sends.
 */
class TextStatusActivity : AppCompatActivity() {

    private var listView: ListView? = null
    private var retryText: TextView? = null
    private var connectionLayout: RelativeLayout? = null
    var progressDialog: ProgressDialog? = null
    private val texts = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_status)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Text Status"

        listView = findViewById(R.id.listText)
        connectionLayout = findViewById(R.id.layoutConnection)
        retryText = findViewById(R.id.txtRetry)

        // Not cancelable, so the screen stays blocked until one of the request listeners dismisses
        // it.
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(getString(R.string.loading_data))
        progressDialog?.setCancelable(false)

        // The retry text reruns the whole load, so it works both after a missing network and after
        // a failed answer.
        retryText?.setOnClickListener { loadTexts() }
        loadTexts()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadTexts() {
        if (AppConfig.isNetworkAvailable(this)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()

            val url = AppConfig.baseUrl + AppConfig.textStatusEndpoint
            val param = HashMap<String, String>()
            param["category_name"] = AppConfig.imageText
            param["secure_token_key"] = AppConfig.secureToken

            val req = object : VideoListRequest(Request.Method.POST, url, param, Response.Listener<JSONObject> { response ->
                try {
                    // Expects a top-level "data" array whose objects each carry a "text" string; a
                    // missing key throws JSONException and lands in the catch below.
                    val array = response.getJSONArray("data")
                    // Cleared first so that a retry replaces earlier rows instead of appending to
                    // them.
                    texts.clear()
                    for (i in 0 until array.length()) {
                        texts.add(array.getJSONObject(i).getString("text"))
                    }
                    listView?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, texts)
                } catch (e: JSONException) {
                    connectionLayout?.visibility = View.VISIBLE
                }
                progressDialog?.dismiss()
            }, Response.ErrorListener {
                progressDialog?.dismiss()
                connectionLayout?.visibility = View.VISIBLE
            }) {
            }

            // Caching is off, so every load, retries included, goes to the network.
            req.setShouldCache(false)
            MyApplication.instance.requestQueue.add(req)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }
}
