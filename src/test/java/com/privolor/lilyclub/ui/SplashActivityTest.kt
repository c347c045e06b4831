package com.privolor.lilyclub.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.UserSession
import support.TestBackend

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun start(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className
    }

    @Test
    fun startRoutesByTheStoredSession() {
        assertEquals(LoginActivity::class.java.name, start())

        TestBackend.login()
        UserSession.setVerifyState(0)
        assertEquals(IdCardVerifyActivity::class.java.name, start())

        UserSession.setVerifyState(1)
        assertEquals(HomeActivity::class.java.name, start())
    }
}
