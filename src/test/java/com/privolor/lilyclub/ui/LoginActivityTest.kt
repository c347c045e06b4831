/*
 * Exercises LoginActivity's password login and SMS-code login against TestBackend, typing into
 * fields and clicking views as a user would. Each refusal goes through assertRefused, which waits
 * for a new value on the view model's error LiveData and then requires exactly one toast with the
 * expected text. Each success goes through assertOpenedHome. It requires the screen to finish into
 * HomeActivity, with UserSession holding a token and the phone. The local checks on phone format,
 * password strength and the agreement box are shown to stop the form before any login request
 * reaches the backend.
 */
package com.privolor.lilyclub.ui

import android.app.AlertDialog
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.privolor.lilyclub.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import session.UserSession
import support.TestBackend
import support.TestBackend.PASSWORD
import support.TestBackend.PHONE
import support.TestBackend.waitUntil

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Built at construction, so each test method gets a fresh activity, since JUnit makes a new
     * test instance per method.
     */
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun tap(id: Int) = activity.findViewById<TextView>(id).performClick()
    /**
     * Counts login requests in the backend's log by path, so a test can prove that a rejected form
     * sent nothing.
     */
    private fun loginRequests() = TestBackend.backend.log.count { it.endsWith("/api/usercenter/user/app/login") }

    /** Runs [send] and waits for the refusal that its request brings: the server's message, shown once. */
    private fun assertRefused(message: String, send: () -> Unit) {
        // The error value before sending. The wait below compares by identity, so even a refusal
        // equal to an earlier one counts as new.
        val before = activity.viewModel.errorLiveData().value
        // Clearing the toast record makes the count below cover only this request, so a message
        // shown twice fails.
        ShadowToast.reset()
        send()
        waitUntil { activity.viewModel.errorLiveData().value !== before }
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    private fun assertOpenedHome() {
        waitUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertNotNull(UserSession.token)
        assertEquals(PHONE, UserSession.phone)
    }

    @Test
    fun passwordLoginOpensHome() {
        // Switches the screen to password mode before its fields are filled.
        tap(R.id.tv_password_login)
        type(R.id.et_phone, PHONE)
        type(R.id.et_password, PASSWORD)
        // Shown, the password is still a text field that the keyboard types into.
        activity.findViewById<CheckBox>(R.id.cb_show_password).isChecked = true
        // Masking with TYPE_MASK_CLASS drops the variation flags, so only the input class is
        // compared.
        assertEquals(InputType.TYPE_CLASS_TEXT, activity.findViewById<EditText>(R.id.et_password).inputType and InputType.TYPE_MASK_CLASS)
        activity.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        tap(R.id.btn_login)
        assertOpenedHome()
        // "Remember password" was left unticked.
        assertNull(activity.getSharedPreferences("user_session", 0).getString("password", null))
    }

    @Test
    fun passwordLoginRulesAndWrongPasswordKeepTheScreen() {
        val requests = loginRequests()
        tap(R.id.tv_password_login)
        // This number has eleven digits but fails the phone-format check; the toast is shown
        // without a request.
        type(R.id.et_phone, "12000000001")
        type(R.id.et_password, PASSWORD)
        tap(R.id.btn_login)
        assertEquals("手机格式不正确!", ShadowToast.getTextOfLatestToast())

        type(R.id.et_phone, PHONE)
        // A letters-only password fails the strength rule, which answers with an alert dialog
        // rather than a toast.
        type(R.id.et_password, "abcdefgh")
        tap(R.id.btn_login)
        assertTrue((ShadowAlertDialog.getLatestDialog() as AlertDialog).isShowing)

        type(R.id.et_password, PASSWORD)
        tap(R.id.btn_login)
        // With phone and password valid but the agreement box unticked, the last local check
        // refuses.
        assertEquals("请阅读并同意相关协议", ShadowToast.getTextOfLatestToast())
        // None of the three rejections above sent a login request.
        assertEquals(requests, loginRequests())

        activity.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        // This password passes the local checks, so the refusal comes from the server; the screen
        // stays open and no token is stored.
        type(R.id.et_password, "wrong2024ab")
        assertRefused("手机号或密码错误") { tap(R.id.btn_login) }
        assertFalse(activity.isFinishing)
        assertNull(UserSession.token)
    }

    /**
     * Fills the SMS mode's phone and captcha fields and asks for a code; whether the captcha is
     * right is up to the caller.
     */
    private fun requestSmsCode(captcha: String) {
        type(R.id.et_code_phone, PHONE)
        type(R.id.et_captcha, captcha)
        tap(R.id.tv_get_code)
    }

    @Test
    fun smsCodeLoginWithCaptchaOpensHome() {
        val captcha = activity.findViewById<ImageView>(R.id.iv_captcha)
        // The captcha image arrives asynchronously. Refreshing it must replace the drawable with a
        // new object, hence the identity check.
        waitUntil { captcha.drawable != null }
        val first = captcha.drawable
        tap(R.id.tv_refresh_captcha)
        waitUntil { captcha.drawable !== first }

        // The backend's most recent captcha, which is the one issued by the refresh above.
        requestSmsCode(TestBackend.backend.lastCaptcha!!)
        val getCode = activity.findViewById<TextView>(R.id.tv_get_code)
        // A countdown text ending in " s" and an unclickable button show that the code was sent.
        waitUntil { getCode.text.endsWith(" s") }
        assertFalse(getCode.isClickable)

        // Uses the code that the backend recorded for this phone.
        type(R.id.et_verify_code, TestBackend.backend.lastSmsCode(PHONE)!!)
        activity.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        tap(R.id.btn_login)
        assertOpenedHome()
    }

    @Test
    fun wrongCaptchaSendsNoCodeAndWrongCodeIsRefused() {
        // A wrong captcha is refused by the server and no countdown starts, so the get-code button
        // stays usable.
        assertRefused("图形验证码错误") { requestSmsCode("abcd") }
        val getCode = activity.findViewById<TextView>(R.id.tv_get_code)
        assertTrue(getCode.isClickable)
        assertFalse(getCode.text.endsWith(" s"))

        // A code that was never issued is refused, and no session is stored.
        type(R.id.et_verify_code, "000000")
        activity.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        assertRefused("验证码错误或已过期") { tap(R.id.btn_login) }
        assertFalse(activity.isFinishing)
        assertNull(UserSession.token)
    }
}
