/*
 * Hosts a WebView that loads the URL passed as "home_web_url", after first asking for microphone
 * permission through EasyPermissions. The page is loaded once the request resolves, whether it is
 * granted or denied, or at once if the permission is already held. In-page permission requests are
 * granted only to pages with the same scheme, host and port as that URL. Page script can reach the
 * app through the androidObject bridge. The back key walks the web history before closing, and
 * onDestroy detaches and destroys the WebView.
 */
package com.privolor.lilyclub.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.databinding.ActivityHomeWebBinding
import com.privolor.lilyclub.mvvm.HomeWebActivityViewModel
import com.privolor.lilyclub.record.RecordLogReportManager

import session.UserSession
import utils.ToastUtils

import pub.devrel.easypermissions.EasyPermissions

class HomeWebActivity : BaseActivity2<HomeWebActivityViewModel, ActivityHomeWebBinding>(),
    EasyPermissions.PermissionCallbacks {
    private var url: String? = null

    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    /**
     * Matches the permission callbacks to this request; other codes skip loadWebUrl but are still
     * logged.
     */
    private val requestCode: Int = 10001

    /**
     * Lazy, so the binding is read only on first use, after it exists.
     */
    private val webView by lazy {
        mViewBind.webView
    }

    private fun loadWebUrl() {
        webView.webChromeClient = object : WebChromeClient() {
            // A null request is ignored; a request from the home origin gets every resource it
            // asked for, and any other origin is denied.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                if (isHomeOrigin(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
        }
        // Registered before loadUrl, so the bridge is already present when the first page runs.
        webView.addJavascriptInterface(WebJsInterface(), "androidObject")
        // Throws if the launching intent carried no URL.
        webView.loadUrl(url!!)
    }

    /**
     * All of scheme, host and port must match, with scheme and host compared case-insensitively; a
     * URL with no port (-1) therefore differs from the same host given an explicit port.
     */
    private fun isHomeOrigin(origin: Uri?): Boolean {
        val home = url?.let { Uri.parse(it) } ?: return false
        origin ?: return false
        return home.scheme != null && home.host != null &&
            home.scheme.equals(origin.scheme, ignoreCase = true) &&
            home.host.equals(origin.host, ignoreCase = true) &&
            home.port == origin.port
    }

    /**
     * Called from page script; goLogin clears the session and restarts from SplashActivity, while
     * goUserCenter only closes this screen.
     */
    inner class WebJsInterface {
        @JavascriptInterface
        fun goLogin() {
            UserSession.clear()
            finish()
            startActivity(Intent(this@HomeWebActivity, SplashActivity::class.java))
        }

        @JavascriptInterface
        fun goUserCenter() {
            finish()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_home_web

    override fun initData() {
        url = intent.getStringExtra("home_web_url")
        // With the permission already held the page loads now; otherwise it loads from
        // onPermissionsGranted or onPermissionsDenied.
        if (!EasyPermissions.hasPermissions(this,
                *permissions)
        ) {
            EasyPermissions.requestPermissions(
                this,
                "LILY故事会需要读取麦克风权限,用于部分关卡的音频录制",
                requestCode,
                *permissions
            )
        } else {
            loadWebUrl()
        }
        webView.bindActivity(this)
    }

    override fun initListeners() {
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is always consumed, and other keys are left to the system.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }

            true
        } else {
            false
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == this.requestCode) {
            loadWebUrl()
        }
        // Logged with false when granted and true when denied.
        RecordLogReportManager.logPermissionResult(false, perms)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == this.requestCode) {
            ToastUtils.show("您拒绝了麦克风权限,部分关卡将无法正常游戏!")
            // The page still loads after a denial; only features needing the microphone are
            // affected.
            loadWebUrl()
        }

        RecordLogReportManager.logPermissionResult(true, perms)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The WebView is detached from its parent before being destroyed; any exception here, such
        // as a missing parent, is swallowed.
        try {
            (webView.parent as ViewGroup).removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        } catch (e: Exception) {
        }
    }
}
