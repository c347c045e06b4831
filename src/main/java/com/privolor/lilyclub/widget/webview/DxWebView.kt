/*
 * Hosts H5 pages that record speech. bindActivity exposes an object named audioObject to the page.
 * Its calls arrive off the main thread, are parsed there and then run on the UI thread through
 * OralEvaluationHelper. The helper's results go back to the page through callJs. bindActivity must
 * be called before the page loads, since a JavaScript interface appears only in pages loaded after
 * it is added.
 */
package com.privolor.lilyclub.widget.webview

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageView
import com.core.lib_base.base.activity.BaseVmActivity
import com.privolor.lilyclub.R
import com.privolor.lilyclub.audio.OralEvaluationHelper
import com.privolor.lilyclub.bean.JsAudioBean
import org.json.JSONObject
import utils.JsonUtils

/**
 * H5 页面的 WebView：开启 JS，并把页面的录音调用（audioObject.recordPrepare / recordStop / recordCancel）
 * 交给口语评测助手，结果经 callJs 以 window.appSdk.<name>(json) 回传页面
 */
@SuppressLint("SetJavaScriptEnabled")
class DxWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    fun bindActivity(activity: BaseVmActivity<*>) {
        // A new helper is created on each bind, tied to this activity and WebView.
        val helper = OralEvaluationHelper(activity, this)
        // The volume icon of the screen, shown by the helper while recording.
        val volumeView = activity.findViewById<ImageView>(R.id.iv_volume)
        // volumeView is null when the screen's layout has no iv_volume.
        addJavascriptInterface(RecordJsInterface(activity, helper, volumeView), "audioObject")
    }

    /** 在主线程调用页面的 window.appSdk.<name>，data 作为字符串参数 */
    fun callJs(name: String, data: String?) {
        // JSONObject.quote turns the data into a quoted, escaped JavaScript string: data {"a":1}
        // is passed as the literal "{\"a\":1}". Null data gives a call with no argument, as in
        // window.appSdk.recordStop().
        val arg = data?.let { JSONObject.quote(it) } ?: ""
        val script = "window.appSdk.$name($arg)"
        // WebView calls must run on the UI thread, so a script from any other thread is posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null)
        } else {
            mainHandler.post { evaluateJavascript(script, null) }
        }
    }

    /** 页面的调用在 JS 线程到达，转到主线程交给助手 */
    inner class RecordJsInterface(
        private val activity: BaseVmActivity<*>,
        private val helper: OralEvaluationHelper,
        private val volumeView: ImageView?
    ) {
        @JavascriptInterface
        fun recordPrepare(json: String) {
            val bean = JsonUtils.fromJson(json, JsAudioBean::class.java)
            activity.runOnUiThread {
                helper.onRecordStart(bean.text, bean.audioFileName, bean.mode, bean.ScoreCoeff, volumeView) {
                    callJs("recordPrepare", it.toJson())
                }
            }
        }

        @JavascriptInterface
        fun recordStop() {
            activity.runOnUiThread {
                helper.onStop { callJs("recordStop", it.toJson()) }
            }
        }

        @JavascriptInterface
        fun recordCancel() {
            activity.runOnUiThread { helper.cancel() }
        }
    }
}
