// Stand-in for the OkHttp service behind the update check: sends the version request with the app's own headers.
package o

import android.os.Handler
import android.os.Looper
import interceptor.HeaderInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class h_2 {

    /** GETs url with params in the query; the reply body, or the failure, comes back on the main thread. */
    fun get(client: OkHttpClient, url: HttpUrl, params: Map<String, Any>, callback: (Result<String>) -> Unit) {
        val query = url.newBuilder().apply { params.forEach { (key, value) -> addQueryParameter(key, value.toString()) } }
        val main = Handler(Looper.getMainLooper())
        client.newCall(Request.Builder().url(query.build()).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback(Result.failure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.use {
                    if (it.isSuccessful) Result.success(it.body!!.string()) else Result.failure(IOException("HTTP ${it.code}"))
                }
                main.post { callback(result) }
            }
        })
    }

    companion object {
        /** The client of the update check: the HTTP library's settings, and the headers every app request carries. */
        @JvmStatic
        fun a(): OkHttpClient = l1.a_2.o().client().newBuilder().addInterceptor(HeaderInterceptor()).build()
    }
}
