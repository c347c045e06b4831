/*
 * Hosts the game page in a WebView and links it to native features through a JavaScript bridge
 * registered as androidObject. The page calls JsBridge off the UI thread to get a token JSON, log
 * out, open the user center, raise the lock-code dialog or share an image, and anything that
 * touches views is posted to the UI thread. getToken first checks, with a round trip to the UI
 * thread, that the WebView is still on the home URL's origin. Entered lock codes go back into the
 * page through window.appSdk.confirmLock, and image shares pass through one reused ShareDialog to
 * the WeChat SDK client created in initView.
 */
package com.privolor.lilyclub.ui

import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import api.ServerConfig
import com.privolor.lilyclub.MyApp
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.bean.GameTokenBean
import com.privolor.lilyclub.databinding.ActivityMainBinding
import com.privolor.lilyclub.mvvm.MyPersonalViewModel
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import l.CaptchaDialog
import l.ShareDialog
import http.HttpRequestBuilder
import image.ImageLoader
import me.jessyan.autosize.AutoSizeCompat
import media.BitmapLoader
import org.json.JSONObject
import session.UserSession
import utils.AppUtils
import utils.JsonUtils
import utils.ToastUtils
import web.LoadingWebViewClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity2<MyPersonalViewModel, ActivityMainBinding>() {

    /**
     * A single instance is reused and overwritten on every getToken call rather than built fresh.
     */
    private val gameTokenBean: GameTokenBean = GameTokenBean()


    private lateinit var wxShareDialog: ShareDialog
    /**
     * Holds the picture path from the latest share2WX call, which the dialog's click handlers read
     * when a target is chosen.
     */
    private var sharePath = ""
    /**
     * Stays null until initView runs; shareImageToWeChat dereferences it with !!, so sharing
     * relies on initView having run first.
     */
    private var wxApi: IWXAPI? = null


    /**
     * The reference origin for isOnHomeOrigin and the first page loaded in initData.
     */
    private val homeUrl: String  = ServerConfig.gameBaseUrl


    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Created on first use, so the dialog exists only once the page asks for a lock or initData
     * attaches its listener.
     */
    private val openGameLockDialog: CaptchaDialog by lazy {
     CaptchaDialog(this)
    }
    override fun getResources(): Resources {
        // Re-applies the AutoSize density to the global resources every time resources are
        // requested, before handing them back.
        AutoSizeCompat.autoConvertDensityOfGlobal(super.getResources())
        return super.getResources()
    }
    override fun onDestroy() {
        super.onDestroy()
        try {
            (mViewBind.webView.parent as ViewGroup).removeView(mViewBind.webView)
            mViewBind.webView.removeAllViews()
            mViewBind.webView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the device report is sent each time the screen returns and the
        // header is redrawn from the cached session values.
        reportEquipment()
        showUserInfo(UserSession.headImg, UserSession.cnName)
    }


    override fun initData() {

        mViewBind.webView.apply {
            setWebViewClient(LoadingWebViewClient(mViewBind.viewUserInfo))

            // The page reaches JsBridge methods as window.androidObject.
            addJavascriptInterface(JsBridge(), "androidObject")
        }



        openGameLockDialog.setOnCaptchaListener(object : CaptchaDialog.OnCaptchaListener {
            override fun onCaptchaEntered(password: String) {
                // 返回密码给JS
                mViewBind.webView.loadUrl("javascript:window.appSdk.confirmLock(${JSONObject.quote(password)})")
                openGameLockDialog.dismiss()
                // Input is cleared after dismissing so the next awakenLock opens an empty field.
                openGameLockDialog.clearInput()

            }
        })

        mViewBind.webView.loadUrl(homeUrl)
        initUserInfo()
    }

    private fun initUserInfo() {
        // Does nothing when no user id is stored, so neither the profile refresh nor the header
        // click is wired for a missing user.
        UserSession.userId?.apply {
            // The LiveData is observed with the activity as lifecycle owner, so updates stop when
            // it is destroyed.
            viewModel.refreshInformation(this.toLong()).observe(this@MainActivity) {
                showUserInfo(it.headImg, it.cnName)
            }
            mViewBind.viewUserInfo.setOnClickListener {
                startActivity(Intent(this@MainActivity, MyPersonalActivity::class.java))
            }
        }
    }

    inner class JsBridge {

        @JavascriptInterface
        fun getToken(): String {
            // An empty string is returned, not the token, whenever the current page is on another
            // origin or the URL could not be read in time.
            if (!isOnHomeOrigin()) {
                return ""
            }
            // A missing user id is sent as 0.
            var userId = UserSession.userId ?: 0
            gameTokenBean.token = UserSession.token
            gameTokenBean.environment = toEnvironment(ServerConfig.apiBaseUrl)
            gameTokenBean.userId = userId
            gameTokenBean.visitorFlag = false
            return JsonUtils.bean2Json(gameTokenBean)
        }

        @JavascriptInterface
        fun goLogin() {
            // Session is cleared before the splash screen starts, so the splash sees a logged-out
            // state.
            UserSession.logout()
            finish()
            startActivity(Intent(this@MainActivity, SplashActivity::class.java))
        }

        @JavascriptInterface
        fun awakenLock() {
            // Bridge calls arrive off the UI thread, and dialogs must be shown on it.
            runOnUiThread {
                openGameLockDialog.show()
            }
        }

        @JavascriptInterface
        fun goUserCenter() {
            startActivity(Intent(this@MainActivity, MyPersonalActivity::class.java))
        }

        @JavascriptInterface
        fun share2WX(basepath: String) {
            // The page calls in on the bridge's thread; the dialog belongs on the UI thread.
            runOnUiThread { showShareDialog(basepath) }
        }


    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is always consumed here and never reaches the default handling; every other key
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress()
            return true
        }
        return false
    }

    private fun handleBackPress() {
        val currentTime = System.currentTimeMillis()
        // Exit needs two presses within 2000 ms, for example presses at 10000 and 11500 give 1500,
        // which is not over 2000, so the activity finishes.
        if (currentTime - lastBackPressTime > 2000) {
            lastBackPressTime = currentTime
            ToastUtils.show("再按一次退出")
        } else {
            finish()
        }
    }

    override fun initView() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false)
    }

    private fun shareImageToWeChat(path: String, targetScene: Int) {
        // Stops with a toast when the WeChat app is not installed, before any bitmap is loaded.
        if (!wxApi!!.isWXAppInstalled) {
            ToastUtils.show("抱歉，您尚未安装微信")
            return
        }

        val bitmap = BitmapLoader.load(path)
        val wxObj = WXImageObject(bitmap)
        val wxMsg = WXMediaMessage().apply {
            mediaObject = wxObj
            // A 150 by 150 thumbnail is made from the full bitmap; the full bitmap is recycled
            // only after the scale has read it.
            val scaled = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
            bitmap.recycle()
            thumbData = AppUtils.bmpToByteArray(scaled, true)
        }

        val req = SendMessageToWX.Req().apply {
            transaction = buildTransactionId("img")
            message = wxMsg
            // Only WXSceneSession is kept as is; any other targetScene value is sent as
            // WXSceneTimeline.
            scene = if (targetScene == SendMessageToWX.Req.WXSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        }
        wxApi!!.sendReq(req)
    }

    private fun isOnHomeOrigin(): Boolean {
        // The page calls getToken on a bridge thread, but the WebView's URL must be read on the UI
        // thread, so the read is posted there and this thread blocks on the latch.
        val latch = CountDownLatch(1)
        var currentUrl: String? = null
        runOnUiThread {
            currentUrl = mViewBind.webView.url
            latch.countDown()
        }
        // A UI thread that does not respond within 2 seconds, or a null URL, counts as not on the
        // home origin.
        if (!latch.await(2, TimeUnit.SECONDS)) return false
        val current = Uri.parse(currentUrl ?: return false)
        val home = Uri.parse(homeUrl)
        // Only scheme, host and port are compared, scheme and host case-insensitively; the path is
        // ignored, and a URL without an explicit port matches only another without one, since both
        // give -1.
        return current.scheme.equals(home.scheme, true) &&
                current.host.equals(home.host, true) &&
                current.port == home.port
    }

    private fun buildTransactionId(prefix: String?): String {
        // The current millisecond time is appended to the prefix, for example "img" and 12345 give
        // "img12345".
        return if (prefix == null) System.currentTimeMillis().toString()
        else prefix + System.currentTimeMillis()
    }


    private fun showShareDialog(basePath: String) {
        // The dialog is built once; its clicks share the picture of the latest call.
        sharePath = basePath
        if (::wxShareDialog.isInitialized) {
            wxShareDialog.show()
        } else {
            wxShareDialog = ShareDialog(this, { v ->
                when (v.id) {
                    R.id.ly_fm -> {
                        // Each click acts only while the dialog is showing, so a late second tap
                        // after dismissal starts no second share.
                        if (wxShareDialog.isShowing) {
                            wxShareDialog.dismiss()
                            shareImageToWeChat(sharePath, SendMessageToWX.Req.WXSceneTimeline)
                        }
                    }

                    R.id.ly_wx -> {
                        if (wxShareDialog.isShowing) {
                            wxShareDialog.dismiss()
                            shareImageToWeChat(sharePath, SendMessageToWX.Req.WXSceneSession)
                        }
                    }

                    R.id.img_exit -> if (wxShareDialog.isShowing) {
                        wxShareDialog.dismiss()
                    }
                }
            })
            wxShareDialog.show()
        }
    }
    private fun toEnvironment(apiBaseUrl:String): String{
        // Tokens are checked in order d1, d2, t1, t2, t3 and the first substring found wins; a URL
        // containing none of them gives an empty string.
        return if (apiBaseUrl.contains("d1")){
            "d1"
        }else if (apiBaseUrl.contains("d2")){
            "d2"
        }else if (apiBaseUrl.contains("t1")){
            "t1"
        }else if (apiBaseUrl.contains("t2")){
            "t2"
        }else if (apiBaseUrl.contains("t3")){
            "t3"
        }else{
            ""
        }
    }
    /**
     * 上报设备信息
     */
    private fun reportEquipment() {
        // No report is sent in debug builds.
        if (MyApp.isDebug) return
        HttpRequestBuilder.create(this)
            .url("api/cmscore/equipment/v/up")
            .param("version", AppUtils.getVersionName(this))
            .param("osType", 1)
            .execute()
    }

    private fun showUserInfo(headImg: String?, cnName: String?) {
        // R.mipmap.ic_my_head is passed as the fallback image for the avatar.
        ImageLoader.load(mViewBind.ivHead, headImg, R.mipmap.ic_my_head)
        // A new rounded background with an 80 px radius is built and attached on every call.
        GradientDrawable().apply {
            setColor(getColor(R.color.colorMyMsgBg))
            cornerRadius = 80f
            mViewBind.layName.background = this
        }
        mViewBind.tvName.text = cnName
    }
}
