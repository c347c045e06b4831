package com.privolor.lilyclub.ui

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
        waitUntil { home.viewModel.completeLiveData().value != null }

        // Home opened again sends two requests at once; both replies say the session has expired.
        TestBackend.backend.expireSessions()
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        // Each reply's thread passes the interceptor before its failure is shown.
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertTrue(home.isFinishing && again.isFinishing)
        assertNull(UserSession.token)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(1, generateSequence { app.nextStartedActivity }.count { it.component?.className == SplashActivity::class.java.name })
    }
}
