/*
 * Robolectric tests that build ForgetPwdActivity and MyPersonalActivity and check what their views
 * show. The personal-centre test logs in through TestBackend first, so UserSession holds a token
 * before the screen asks for the profile.
 */
package session

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.privolor.lilyclub.R
import com.privolor.lilyclub.ui.ForgetPwdActivity
import com.privolor.lilyclub.ui.MyPersonalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.TestBackend
import support.TestBackend.waitUntil
import java.io.File

/** The session and the rules the utilities carry, through the screens that use them. */
@RunWith(RobolectricTestRunner::class)
class SessionAndUtilsTest {

    /**
     * The application Robolectric made for this test; its cacheDir is the folder the
     * personal-centre screen measures and clears.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call builds and resumes a new activity, with the phone passed as the "phone" extra.
     */
    private fun forgetPwd() = Robolectric.buildActivity(
        ForgetPwdActivity::class.java, Intent().putExtra("phone", "13800001234")
    ).setup().get()

    @Test
    fun forgetPasswordShowsThePhoneMasked() {
        // Only the middle four digits are hidden: the first three and the last four of the
        // 11-digit extra stay visible.
        assertEquals("138****1234", forgetPwd().findViewById<TextView>(R.id.tv_phone).text.toString())
    }

    @Test
    fun passwordNeedsBothLettersAndDigits() {
        val activity = forgetPwd()
        val hint = activity.findViewById<TextView>(R.id.tv_password_hint)
        // Both inputs are 8 characters, so only the mix matters: all digits keeps the hint
        // visible, while letters plus digits hides it.
        activity.findViewById<EditText>(R.id.et_password).setText("12345678")
        assertEquals(View.VISIBLE, hint.visibility)
        activity.findViewById<EditText>(R.id.et_password).setText("abc12345")
        assertEquals(View.INVISIBLE, hint.visibility)
    }

    @Test
    fun personalCentreShowsCacheSizeAndClearsIt() {
        TestBackend.login()
        // A 1024 * 1024-byte file is reported as "1.0MB", assuming nothing else is in the cache.
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(1024 * 1024)) }
        val activity = Robolectric.buildActivity(MyPersonalActivity::class.java).setup().get()
        val size = activity.findViewById<TextView>(R.id.tv_clear_num)
        assertEquals("1.0MB", size.text.toString())
        // The nickname arrives from the backend on another thread; waiting lets that request
        // finish before the click.
        waitUntil { activity.findViewById<TextView>(R.id.tv_nickname).text.isNotEmpty() }

        activity.findViewById<View>(R.id.rl_clear_num).performClick()
        // The size text and the file are checked right after the click, so clearing must finish
        // synchronously.
        assertEquals("0.0KB", size.text.toString())
        assertFalse(junk.exists())
    }
}
