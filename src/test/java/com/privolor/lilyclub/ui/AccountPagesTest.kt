/*
 * Runs the account screens under Robolectric against the test backend: agreement links, password
 * reset by SMS code, ID-card verification and the headers every request carries. Small helpers
 * type into and tap views by id, and forgetPwd reproduces the hand-off from the login screen by
 * starting ForgetPwdActivity with the intent the login screen launched. Background replies are
 * awaited with waitUntil, and toasts and dialogs are read through Robolectric shadows.
 */
package com.privolor.lilyclub.ui

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.privolor.lilyclub.R
import com.privolor.lilyclub.http.NetworkApi
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.UserSession
import support.TestBackend
import support.TestBackend.PHONE
import support.TestBackend.backend
import support.TestBackend.waitUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** Opens ForgetPwdActivity as LoginActivity does for the phone typed there. */
    private fun forgetPwd(phone: String): ForgetPwdActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.et_phone, phone)
        login.tap(R.id.tv_forget_password)
        // nextStartedActivity is the intent from the tap above, so the phone typed on login
        // reaches the reset screen.
        return Robolectric.buildActivity(ForgetPwdActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    private fun ForgetPwdActivity.requestCode() {
        val getCode = findViewById<TextView>(R.id.tv_code)
        getCode.performClick()
        // The first countdown tick ends the text with " s"; from then the view is no longer
        // clickable.
        waitUntil { getCode.text.endsWith(" s") }
        assertFalse(getCode.isClickable)
    }

    @Test
    fun agreementLinksOpenTheProtocolPageOfTheirTitle() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val agreement = login.findViewById<TextView>(R.id.tv_agreement)
        val text = agreement.text as Spanned
        // Sorting by span start checks the two links in on-screen order.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户服务协议》", "《隐私协议》"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // Each link must open PrivacyActivity with its own title and the protocol URL with type 18
        // or 19 respectively.
        links.zip(listOf("用户注册协议" to 18, "用户隐私协议" to 19)).forEach { (link, expected) ->
            link.onClick(agreement)
            val page = Robolectric.buildActivity(PrivacyActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            assertEquals(expected.first, page.findViewById<TextView>(R.id.tv_title).text.toString())
            val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            assertEquals("${backend.baseUrl}api/cmscore/protocol?type=${expected.second}", url)
            // Fetches the page directly to confirm the backend serves the matching title.
            val html = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
            assertTrue(html.contains("<title>${expected.first}</title>"))
            page.tap(R.id.iv_back)
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun forgottenPasswordIsResetWithTheSmsCode() {
        val phone = "13800000004"
        val password = "newpass2025"
        // Counts reset calls in the backend log so each submit's server hit can be checked.
        val resets = { backend.log.count { it == "POST /api/usercenter/common/forget/password" } }
        val page = forgetPwd(phone)
        page.requestCode()
        page.type(R.id.et_password, password)
        page.type(R.id.et_code, "000000")
        page.type(R.id.et_confirm_password, password + "x")
        // The mismatch toast is there right after the tap, without waiting.
        page.tap(R.id.btn_submit)
        assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast())

        // A wrong code: the server's refusal is shown once and the loading dialog closes.
        val before = resets()
        page.type(R.id.et_confirm_password, password)
        // Clearing toasts lets shownToastCount prove the error is shown exactly once.
        ShadowToast.reset()
        val showing = { ShadowDialog.getShownDialogs().filter { it.isShowing } }
        val shownBefore = showing()
        page.tap(R.id.btn_submit)
        // The one dialog newly shown by this submit is the loading dialog; single() fails if none
        // or several appeared.
        val loading = (showing() - shownBefore.toSet()).distinct().single()
        // A value in the view model's error LiveData means the failed reply has been handled.
        waitUntil { page.viewModel.errorLiveData().value != null }
        assertEquals(before + 1, resets())
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(loading.isShowing)
        assertFalse(page.isFinishing)

        // The code the backend last sent for this phone makes this submit succeed.
        page.type(R.id.et_code, backend.lastSmsCode(phone)!!)
        page.tap(R.id.btn_submit)
        waitUntil { page.isFinishing }
        assertEquals("密码修改成功!", ShadowToast.getTextOfLatestToast())
        // Ends by logging in with the new password.
        TestBackend.login(phone, password)
    }

    @Test
    fun idCardVerificationChecksSubmitsAndOpensHome() {
        // The user logged in here starts with ifTrainer 0.
        TestBackend.login("13800000002")
        assertEquals(0, UserSession.ifTrainer)
        val page = Robolectric.buildActivity(IdCardVerifyActivity::class.java).setup().get()
        page.type(R.id.et_name, "王小红")
        // A ten-digit number is refused at once, before any reply is awaited.
        page.type(R.id.et_id_card, "1101012010")
        page.tap(R.id.btn_submit)
        assertEquals("输入了不正确的身份证号码", ShadowToast.getTextOfLatestToast())

        // Preview swaps the form for the preview layout.
        page.tap(R.id.btn_preview)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layout_preview).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.layout_form).visibility)

        // Eighteen digits pass the local check, but the server refuses this number and the page
        // stays open.
        page.type(R.id.et_id_card, "110101201606081234")
        ShadowToast.reset()
        page.tap(R.id.btn_submit)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("实名认证失败!", ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)

        // Success shows in three ways: the page finishes, Home starts and ifTrainer becomes 1.
        page.type(R.id.et_id_card, "110101201003151233")
        page.tap(R.id.btn_submit)
        waitUntil { page.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        assertEquals(1, UserSession.ifTrainer)

        val again = Robolectric.buildActivity(IdCardVerifyActivity::class.java).setup().get()
        // Exit both closes the page and clears the session token.
        again.tap(R.id.btn_exit)
        assertTrue(again.isFinishing)
        assertNull(UserSession.token)
    }

    @Test
    fun everyCallCarriesTheAppHeadersAndTheClientHas20MiBCache() {
        // Returns the one verification-code request sent by a fresh reset screen, among requests
        // received after this point.
        fun codeRequest(): RecordedRequest {
            val before = backend.received.size
            forgetPwd(PHONE).requestCode()
            return backend.received.drop(before).single { it.path!!.contains("forget/pw/verifycode") }
        }
        // Before login no token header is sent; after login the header carries the session token.
        val anonymous = codeRequest()
        assertNull(anonymous.getHeader("token"))
        TestBackend.login()
        val signedIn = codeRequest()
        assertEquals(UserSession.token, signedIn.getHeader("token"))
        listOf(anonymous, signedIn).forEach {
            assertEquals("210", it.getHeader("source"))
            assertEquals("210", it.getHeader("app"))
            assertEquals("0123456789abcdef", it.getHeader("DX-Device"))
            // The backreference requires the version to appear twice identically; the network part
            // must be WIFI or WWAN.
            assertTrue(it.getHeader("User-Agent")!!.matches(Regex("lilytribe/(.+),Version/\\1,Android/.+,Brand/.+,Model/.+,NetWork/(WIFI|WWAN)")))
        }
        // Builds a client through NetworkApi's builder setup to read its cache: 20 MiB in the
        // cache dir's "cache" folder.
        val cache = NetworkApi.setHttpClientBuilder(OkHttpClient.Builder()).build().cache!!
        assertEquals(20L * 1024 * 1024, cache.maxSize())
        assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, "cache"), cache.directory)
    }
}
