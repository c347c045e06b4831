package com.privolor.lilyclub.ui

import android.graphics.Bitmap
import android.view.View
import com.privolor.lilyclub.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.Proxy

/** Job 22: the game page's share2WX -> share dialog -> the WeChat API, with the scene the user picked. */
@RunWith(RobolectricTestRunner::class)
class ShareToWeChatTest {

    @Test
    fun sharedImageGoesToThePickedScene() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No WeChat app can be installed here (the SDK checks its signature), so the SDK's API object is
        // replaced by one that reports WeChat present and records each request MainActivity sends.
        val sent = mutableListOf<BaseReq>()
        val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent += args[0] as BaseReq
            true
        }
        MainActivity::class.java.getDeclaredField("wxApi").apply { isAccessible = true }.set(activity, api)
        val image = File(activity.cacheDir, "share.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        for ((button, scene) in listOf(R.id.ly_wx to SendMessageToWX.Req.WXSceneSession, R.id.ly_fm to SendMessageToWX.Req.WXSceneTimeline)) {
            activity.JsBridge().share2WX(image.path)
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            val req = sent.removeAt(0) as SendMessageToWX.Req
            assertEquals(scene, req.scene)
            assertTrue(req.message.mediaObject is WXImageObject)
        }
    }
}
