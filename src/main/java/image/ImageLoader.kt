/*
 * Fetches images with OkHttp on a pool of three threads, decodes them and posts the result back to
 * the view. The view's tag is used to drop stale results.
 */
package image

import android.graphics.BitmapFactory
import android.widget.ImageView
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.Executors

/**
 * Loads an image URL into an ImageView on a background thread; the placeholder shows first and
 * stays when the URL is empty or the load fails.
 */
object ImageLoader {
    private val client = OkHttpClient()
    private val executor = Executors.newFixedThreadPool(3)

    fun load(view: ImageView, url: String?, placeholder: Int = 0) {
        // 0 means no placeholder, and the view keeps its current image until the load ends.
        if (placeholder != 0) {
            view.setImageResource(placeholder)
        }
        // The tag keeps a slow earlier load from replacing the image of a later one.
        view.tag = url
        // The tag set above replaces any tag the caller had put on the view.
        if (url.isNullOrEmpty()) return
        executor.execute {
            // A thrown request, an unsuccessful status or an undecodable body all give null and
            // leave the placeholder.
            val bitmap = runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
                }
            }.getOrNull() ?: return@execute
            view.post {
                if (view.tag == url) view.setImageBitmap(bitmap)
            }
        }
    }
}

fun ImageView.load(url: String?, placeholder: Int = 0) = ImageLoader.load(this, url, placeholder)
