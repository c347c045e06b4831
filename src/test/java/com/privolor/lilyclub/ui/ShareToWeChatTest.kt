/*
 * Follows the game page's share2WX call from MainActivity's JsBridge, through the share dialog, to
 * the request sent through the WeChat SDK. A dynamic proxy replaces the activity's wxApi field; it
 * answers true to every call and records each sendReq. Two pictures are shared: a file path to the
 * chat scene, and the data URL from the backend's page to the timeline. Each request must carry
 * the scene that was picked, and an image whose width matches the source picture as BitmapLoader
 * loads it.
 */
package com.privolor.lilyclub.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.privolor.lilyclub.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import media.BitmapLoader
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import support.TestBackend
import java.io.File
import java.lang.reflect.Proxy

/** The game page's share2WX -> share dialog -> the WeChat API, with the scene the user picked. */
@RunWith(RobolectricTestRunner::class)
class ShareToWeChatTest {

    @Test
    fun sharedImageGoesToThePickedScene() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No WeChat app can be installed here (the SDK checks its signature), so the SDK's API object is
        // replaced by one that reports WeChat present and records each request MainActivity sends.
        val sent = mutableListOf<BaseReq>()
        // Every method returns true, so checks such as whether WeChat is installed pass; only the
        // sendReq calls are recorded.
        val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent += args[0] as BaseReq
            true
        }
        // wxApi is private, so it is set by reflection after setup and before any share.
        MainActivity::class.java.getDeclaredField("wxApi").apply { isAccessible = true }.set(activity, api)
        // Two pictures: a file, and the data URL that the game page hands over.
        val image = File(activity.cacheDir, "share.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Fetches the backend's start page to get the image that it embeds.
        val page = OkHttpClient().newCall(Request.Builder().url(TestBackend.backend.baseUrl).build()).execute().use { it.body!!.string() }
        // Takes the src of the element with id "shot", the form in which the game page hands over
        // its picture.
        val pageImage = Regex("id=\"shot\" src=\"([^\"]+)\"").find(page)!!.groupValues[1]

        // ly_wx picks the chat session and ly_fm the timeline.
        for ((picture, button, scene) in listOf(Triple(image.path, R.id.ly_wx, SendMessageToWX.Req.WXSceneSession),
                Triple(pageImage, R.id.ly_fm, SendMessageToWX.Req.WXSceneTimeline))) {
            activity.JsBridge().share2WX(picture)
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            // removeAt(0) takes the request this click sent, and fails if none was sent.
            val req = sent.removeAt(0) as SendMessageToWX.Req
            assertEquals(scene, req.scene)
            val shared = (req.message.mediaObject as WXImageObject).imageData
            // Widths are compared with the same source decoded by BitmapLoader, so the bytes sent
            // must still decode to an image of that width.
            assertEquals(BitmapLoader.load(picture).width, BitmapFactory.decodeByteArray(shared, 0, shared.size).width)
        }
    }
}
