package com.privolor.lilyclub.base

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.privolor.lilyclub.R
import com.privolor.lilyclub.ui.ForgetPwdActivity
import com.privolor.lilyclub.ui.IdCardVerifyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import support.TestBackend
import support.TestBackend.PHONE
import support.TestBackend.waitUntil

@RunWith(RobolectricTestRunner::class)
class RequestOutcomeTest {

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun failedStatusReachesErrorLiveDataAndClosesLoading() {
        val activity = Robolectric.buildActivity(
            ForgetPwdActivity::class.java, Intent().putExtra("phone", PHONE)
        ).setup().get()
        val root = activity.window.decorView
        root.type(R.id.et_code, "000000")
        root.type(R.id.et_password, "lily2025cd")
        root.type(R.id.et_confirm_password, "lily2025cd")
        root.findViewById<View>(R.id.btn_submit).performClick()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)

        waitUntil { activity.viewModel.errorLiveData().value != null }
        val error = activity.viewModel.errorLiveData().value!!
        assertEquals(-1, error.errCode)
        assertEquals("验证码错误或已过期", error.errorMsg)
        assertFalse(loading.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun eachResultIsHandedOutOnce() {
        TestBackend.login()
        val activity = Robolectric.buildActivity(IdCardVerifyActivity::class.java).setup().get()
        var completed = 0
        activity.viewModel.completeLiveData().observeForever { completed++ }
        val root = activity.window.decorView
        root.type(R.id.et_name, "张三")
        root.type(R.id.et_id_card, "110101199003070000")

        // The second submit observes the same result holder again: neither the first answer nor
        // the second reaches the screen twice.
        repeat(2) { n ->
            root.findViewById<View>(R.id.btn_submit).performClick()
            waitUntil { completed == n + 1 }
        }
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("实名认证失败!", ShadowToast.getTextOfLatestToast())
    }
}
