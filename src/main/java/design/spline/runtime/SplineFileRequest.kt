/*
 * Downloads a Spline file with Volley. parseNetworkResponse keeps the body as raw bytes and parses
 * cache headers from the response, and deliverResponse hands those bytes to the listener.
 */
package design.spline.runtime

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * A GET request for a Spline file, whose listener receives the response body as raw bytes.
 */
internal class SplineFileRequest(
    url: String,
    private val listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener
) : Request<ByteArray>(Method.GET, url, errorListener) {

    /**
     * Nothing is decoded here, so any body, even an empty one, succeeds at this stage.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
        Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: ByteArray) = listener.onResponse(response)
}
