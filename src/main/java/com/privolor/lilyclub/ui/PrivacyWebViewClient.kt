/*
 * Keeps every link opened in the agreement WebView inside that WebView instead of handing it to
 * another app.
 */
package com.privolor.lilyclub.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PrivacyWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return false
    }

}
