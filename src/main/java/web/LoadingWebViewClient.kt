/*
 * Both callbacks call super first and then set the view's visibility, so a page that starts
 * loading again hides the view until its next finish.
 */
package web

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Hides the given view while a page loads and shows it once the page has finished.
 */
class LoadingWebViewClient(private val view: View) : WebViewClient() {

    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(webView, url, favicon)
        // GONE rather than INVISIBLE, so the view also gives up its layout space while loading.
        view.visibility = View.GONE
    }

    override fun onPageFinished(webView: WebView?, url: String?) {
        super.onPageFinished(webView, url)
        view.visibility = View.VISIBLE
    }
}
