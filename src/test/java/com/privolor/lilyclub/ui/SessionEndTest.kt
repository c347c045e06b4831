/*
 * Checks how the HTTP layer ends a session. The first test logs in and opens HomeActivity. It then
 * expires every session in TestBackend and opens a second HomeActivity, whose two simultaneous
 * requests both fail. Both screens must close, the token must be cleared, and SplashActivity must
 * start once rather than once per failed reply. The second test builds an OkHttp client through
 * NetworkApi and sends it a JSON array, which must reach the caller unchanged.
 */
package com.privolor.lilyclub.ui

import com.privolor.lilyclub.http.NetworkApi
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import session.UserSession
import support.TestBackend
import support.TestBackend.waitUntil

@RunWith(RobolectricTestRunner::class)
class SessionEndTest {

    @Test
    fun expiredTokenClosesAllScreensAndReturnsToStartOnce() {
        TestBackend.login()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits until the first home screen has finished loading, so its requests are done before
        // the sessions expire.
        waitUntil { home.viewModel.completeLiveData().value != null }

        // Home opened again sends two requests at once; both replies say the session has expired.
        TestBackend.backend.expireSessions()
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        // Each reply's thread passes the interceptor before its failure is shown.
        waitUntil { ShadowToast.shownToastCount() == 2 }
        // Both screens close, not just the one whose requests failed.
        assertTrue(home.isFinishing && again.isFinishing)
        assertNull(UserSession.token)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence drains the started-activity queue until it returns null. Counting the
        // Splash entries proves that two expiry replies start it only once.
        assertEquals(1, generateSequence { app.nextStartedActivity }.count { it.component?.className == SplashActivity::class.java.name })
    }

    @Test
    fun aJsonReplyOfAnotherShapeReachesTheCallerWhole() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("[1,2]"))
            // The client is built through NetworkApi.setHttpClientBuilder, so the reply passes
            // through whatever that method adds to the builder.
            val client = NetworkApi.setHttpClientBuilder(OkHttpClient.Builder()).build()
            val reply = client.newCall(Request.Builder().url(server.url("/")).build()).execute()
            // The array body must come back exactly as the server sent it.
            assertEquals("[1,2]", reply.use { it.body!!.string() })
        }
    }
}
