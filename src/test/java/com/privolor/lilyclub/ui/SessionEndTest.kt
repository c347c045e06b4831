package com.privolor.lilyclub.ui

import android.content.Intent
import org.junit.Assert.assertEquals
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

        waitUntil { home.isFinishing && story.isFinishing }
        assertNull(UserSession.token)
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.last()
        assertEquals(SplashActivity::class.java.name, started.component?.className)
    }
}
