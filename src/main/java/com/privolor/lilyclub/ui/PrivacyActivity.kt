/*
 * Shows one agreement page in a WebView, chosen by the title passed in the "webTitle" extra.
 * initData maps the title to a numeric protocol type, sets the heading and loads the matching
 * protocol URL from the CMS base. PrivacyWebViewClient keeps link navigation inside the WebView,
 * and the back icon only finishes the activity.
 */
package com.privolor.lilyclub.ui

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import api.ServerConfig
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.databinding.ActivityPrivacyBinding
import com.privolor.lilyclub.mvvm.PrivacyActivityViewModel

/**
 * 隐私政策
 */
class PrivacyActivity : BaseActivity2<PrivacyActivityViewModel, ActivityPrivacyBinding>(), View.OnClickListener {
    private var webTitle: String? = null
    /**
     * Stays 0 when the title matches none of the known names.
     */
    private var protocolType = 0
    override fun initData() {
        webTitle = intent.getStringExtra("webTitle")
        // Each known title maps to a fixed type, for example "用户隐私协议" gives 19 and "用户注册协议" gives
        // 18; the heading is set only when a title was passed.
        if (webTitle != null) {
            if (webTitle == "用户服务协议") {
                protocolType = 1
            } else if (webTitle == "用户隐私协议") {
                protocolType = 19
            } else if (webTitle == "用户退款协议") {
                protocolType = 3
            } else if (webTitle == "天翼账号隐私协议") {
                protocolType = 4
            } else if (webTitle == "联通账号隐私协议") {
                protocolType = 5
            } else if (webTitle == "移动账号隐私协议") {
                protocolType = 6
            } else if (webTitle == "儿童隐私协议") {
                protocolType = 7
            } else if ("用户注册协议" == webTitle) {
                protocolType = 18
            }
            mViewBind.tvTitle.setText(webTitle)
        }
        mViewBind.webView.webViewClient = PrivacyWebViewClient()
        val webSettings = mViewBind.webView.settings
        // JavaScript and DOM storage are on for the agreement page; wide viewport with overview
        // mode fits the page to the screen width.
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        mViewBind.webView.requestFocus()
        // A null or empty title loads type 1, while a non-empty title that matches nothing loads
        // type 0.
        if (!TextUtils.isEmpty(webTitle)) {
            mViewBind.webView.loadUrl(
                ServerConfig.cmsBaseUrl + "api/cmscore/protocol?type=" + protocolType
            )
        } else {
            mViewBind.webView.loadUrl(
                ServerConfig.cmsBaseUrl + "api/cmscore/protocol?type=1"
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun initView() {
        mViewBind.ivBack.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Only the back icon is handled; clicks from other views do nothing.
            R.id.iv_back -> finish()
            else -> {}
        }
    }

}
