/*
 * Checks where SplashActivity routes the user. It finishes at once and starts LoginActivity when
 * there is no session, IdCardVerifyActivity for a logged-in user with verify state 0, and
 * HomeActivity with state 1. The last case holds even when the session must be read back from the
 * preferences file, as after a restart.
 */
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
import org.robolectric.util.ReflectionHelpers
import support.TestBackend
import support.TestBackend.waitUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * Builds the splash, requires it to finish at once, and returns the class name of the activity
     * it started.
     */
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
        // As after a restart: dropping the loaded preferences makes the next read come from the file.
        val stored = File(RuntimeEnvironment.getApplication().dataDir, "shared_prefs/user_session.xml")
        // The preferences file is written in the background, so the test waits until it holds
        // ifTrainer as 1 before dropping the cache.
        waitUntil { stored.isFile && stored.readText().contains("\"ifTrainer\" value=\"1\"") }
        // Clearing ContextImpl's static preferences cache makes the next getSharedPreferences call
        // read the file.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
        assertEquals(HomeActivity::class.java.name, start())
        // The phone is restored from the file as well.
        assertEquals(TestBackend.PHONE, UserSession.phone)
    }
}
