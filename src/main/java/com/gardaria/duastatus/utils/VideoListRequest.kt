package com.gardaria.duastatus.utils

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * Volley request used by every screen: posts its params as a form and hands the response body
 * to the listener as a JSONObject; a body that is not JSON goes to the error listener.
 */
open class VideoListRequest(
    method: Int,
    url: String,
    private val formParams: Map<String, String>,
    private val listener: Response.Listener<in JSONObject>,
    errorListener: Response.ErrorListener
) : Request<JSONObject>(method, url, errorListener) {

    /**
     * Volley encodes these pairs as the form body of a POST.
     */
    override fun getParams(): Map<String, String> = formParams

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            // The charset comes from the Content-Type header, with UTF-8 when the header names
            // none.
            val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
            Response.success(JSONObject(String(response.data, charset)), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
            // A body that is not a JSON object reaches the error listener as a ParseError, not the
            // listener.
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: JSONObject) {
        // Volley calls this on the main thread, so listeners may touch views.
        listener.onResponse(response)
    }
}
