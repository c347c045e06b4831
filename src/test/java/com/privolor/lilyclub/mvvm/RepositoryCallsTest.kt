/*
 * Exercises the data repositories against the test backend inside runBlocking: a one-tap login
 * whose token works once, then calls for the audio key, log report and uploads. UserSession is
 * filled by hand from the login reply, since the later calls need a token and user id. Uploads are
 * checked by downloading each returned URL and comparing the bytes.
 */
package com.privolor.lilyclub.mvvm

import com.core.lib_base.network.AppException
import com.privolor.lilyclub.mvvm.repository.DataRepository
import com.privolor.lilyclub.mvvm.repository.SplashRepository
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.UserSession
import support.TestBackend
import support.TestBackend.backend
import java.io.File

/** The repositories' public calls against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoryCallsTest {

    /**
     * Blocking GET that returns the whole response body; the !! fails the test if there is no
     * body.
     */
    private fun fetch(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    @Test
    fun quickLoginKeysLogsAndUploads() = runBlocking {
        // One-tap login (type 3) with the carrier's token; a used token is refused.
        val carrierToken = backend.quickLoginToken(TestBackend.PHONE)
        val login = SplashRepository().quickLogin(carrierToken, "carrier-access").data!!
        assertEquals(1001 to TestBackend.PHONE, login.userId to login.phone)
        // runCatching captures the second attempt's exception so its message can be compared; a
        // reused token must fail with an AppException.
        val refused = runCatching { SplashRepository().quickLogin(carrierToken, "carrier-access") }.exceptionOrNull()
        assertEquals("一键登录失败", (refused as AppException).errorMsg)
        UserSession.token = login.token
        UserSession.userId = login.userId

        val repo = DataRepository()
        val key = repo.audioKey().data!!
        // The backend maps the temporary secret id to its secret, which ties the returned pair
        // together.
        assertEquals(key.Credentials.TmpSecretKey, backend.secretKey(key.Credentials.TmpSecretId))
        assertEquals("1001", key.userId)

        repo.reportRecord(listOf("network-ip|a->b|1"))
        // The report is expected to be the last body the backend collected.
        val log = backend.collected.last()
        assertEquals("network-ip|a->b|1", log.getAsJsonArray("context")[0].asString)
        assertEquals(1001, log["uid"].asInt)

        // Each upload stores the bytes under the app header's folder and answers their address.
        val bytes = ByteArray(64) { it.toByte() }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "clip.mp4").apply { writeBytes(bytes) }
        val uploads = listOf(
            repo.uploadAudio(bytes, "level2.wav") to "files/210/",
            repo.uploadImage("u_test", file, "image/png", 2) to "files/u_test/",
            repo.uploadVideo("u_video", file, "video/mp4") to "files/u_video/",
        )
        // single() fails if a reply holds no entries or several; each URL must lie under its
        // folder and serve the exact bytes.
        for ((reply, folder) in uploads) {
            val url = reply.data!!.single()["url"].asString
            assertTrue(url, url.startsWith(backend.baseUrl + folder))
            assertArrayEquals(bytes, fetch(url))
        }
        assertTrue(uploads[0].first.data!![0]["url"].asString.endsWith("_level2.wav"))
        // The image upload with type 2 is stored as .mp4 with the user id and a number in its
        // name, whatever MIME type was passed.
        assertTrue(uploads[1].first.data!![0]["url"].asString.matches(Regex(".*_1001_\\d+_2\\.mp4")))
    }
}
