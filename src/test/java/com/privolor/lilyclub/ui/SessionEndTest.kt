package com.privolor.lilyclub.ui

import android.content.Intent
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.UserSession
import support.TestBackend
import support.TestBackend.waitUntil

@RunWith(RobolectricTestRunner::class)
class SessionEndTest {

    @Test
    fun expiredTokenClosesAllScreensAndReturnsToStart() {
        TestBackend.login()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { home.viewModel.completeLiveData().value != null }

        TestBackend.backend.expireSessions()
        val story = Robolectric.buildActivity(
            HomeContentActivity::class.java, Intent().putExtra("storyId", "1")
        ).setup().get()

        // The reply's thread closes the screens, clears the session, then starts the start screen.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil { generateSequence { app.nextStartedActivity }.any { it.component?.className == SplashActivity::class.java.name } }
        waitUntil { home.isFinishing && story.isFinishing }
        assertNull(UserSession.token)
    }
}
