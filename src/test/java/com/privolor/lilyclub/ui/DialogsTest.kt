/*
 * One long test walks the personal centre's dialogs on a single logged-in screen: password-tip
 * focus rules, the permission-refused dialog, real-name details for two users and logout. Each
 * dialog is fetched with ShadowDialog.getLatestDialog right after the tap that opens it. Later
 * steps depend on earlier state: the second login replaces the session, so logout clears that one.
 */
package com.privolor.lilyclub.ui

import android.app.Dialog
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.core.lib_base.utils.PermissionUtils
import com.privolor.lilyclub.R
import com.privolor.lilyclub.ui.dialog.RealNameInformationDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import session.UserSession
import support.TestBackend
import support.TestBackend.backend
import support.TestBackend.waitUntil

/** The personal centre's password rules, permission-setting, real-name and logout dialogs. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * performClick returns true only when a click listener ran, so a missing handler fails the
     * test.
     */
    private fun Dialog.tap(id: Int) = assertTrue(findViewById<View>(id).performClick())

    @Test
    fun personalCentreDialogs() {
        TestBackend.login()
        val centre = Robolectric.buildActivity(MyPersonalActivity::class.java).setup().get()
        // A filled nickname shows the profile reply has arrived.
        waitUntil { centre.findViewById<TextView>(R.id.tv_nickname).text.isNotEmpty() }

        // Reset password: each field's tip shows when it loses focus holding a weak or short password.
        centre.findViewById<View>(R.id.rl_change_number).performClick()
        val reset = ShadowDialog.getLatestDialog()
        val (new, confirm) = listOf(R.id.edit_new_password, R.id.edit_confirm_password).map { reset.findViewById<EditText>(it) }
        // Focuses the field and then the other one, so the field loses focus and updates its tip,
        // then reads the tip's visibility.
        fun tip(field: EditText, text: String, tip: Int): Int {
            field.setText(text)
            field.requestFocus()
            (if (field === new) confirm else new).requestFocus()
            return reset.findViewById<View>(tip).visibility
        }
        // Seven characters and digits only show the tip; eight with letters and digits hide it, as
        // does an empty field.
        for ((text, shown) in listOf("abc1234" to View.VISIBLE, "12345678" to View.VISIBLE, "abcd1234" to View.INVISIBLE, "" to View.INVISIBLE)) {
            assertEquals(text, shown, tip(new, text, R.id.tv_newpasswordtips))
        }
        // Nine letters without a digit show the confirmation tip.
        assertEquals(View.VISIBLE, tip(confirm, "abcdefghi", R.id.tv_confirm_password))
        assertTrue(new.transformationMethod is PasswordTransformationMethod)
        // One eye toggle reveals both fields.
        reset.tap(R.id.iv_eye_new_password)
        assertTrue(new.transformationMethod is HideReturnsTransformationMethod && confirm.transformationMethod is HideReturnsTransformationMethod)
        reset.tap(R.id.stv_back_to_verify)
        // The last loop turn left the new password empty, so submitting is refused with the
        // empty-parameter toast.
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast())
        reset.tap(R.id.stv_quit)
        assertFalse(reset.isShowing)

        // Photo permissions refused: the setting dialog cancels, or opens this app's system settings.
        fun rationale(show: Boolean) = PermissionUtils.getBasicPermissions()
            .forEach { shadowOf(centre.packageManager).setShouldShowRequestPermissionRationale(it, show) }
        fun refuse(): Dialog {
            // Without a rationale the tap goes straight to a permission request.
            rationale(false)
            centre.findViewById<View>(R.id.head_pic).performClick()
            val asked = shadowOf(centre).lastRequestedPermission
            rationale(true) // refused without "don't ask again"
            // Every requested permission is denied, which opens the setting dialog.
            centre.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
        }
        refuse().apply { tap(R.id.stv_cancel); assertFalse(isShowing) }
        refuse().apply { tap(R.id.stv_to_setting); assertFalse(isShowing) }
        val settings = shadowOf(centre).nextStartedActivity
        // Going to settings opens this app's details page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", centre.packageName, null), settings.data)

        // Real-name information, as the profile stored it, opened from its row.
        fun realName(screen: MyPersonalActivity, name: String, number: String) {
            screen.findViewById<View>(R.id.rl_real_name).performClick()
            // The dialog is a fragment added asynchronously, so the main looper is idled before
            // looking it up by tag.
            ShadowLooper.idleMainLooper()
            val view = (screen.supportFragmentManager.findFragmentByTag("real") as RealNameInformationDialog).requireView()
            assertEquals(name, view.findViewById<TextView>(R.id.tv_real_name).text.toString())
            assertEquals(number, view.findViewById<TextView>(R.id.tv_id_number).text.toString())
            view.findViewById<View>(R.id.btn_close).performClick()
            ShadowLooper.idleMainLooper()
            // Closing removes the fragment once the looper runs again.
            assertNull(screen.supportFragmentManager.findFragmentByTag("real"))
        }
        realName(centre, "王小明", "110101201003151233")
        // A second account opens its own screen, whose dialog must show that account's details.
        TestBackend.login("10000000001")
        val teacher = Robolectric.buildActivity(MyPersonalActivity::class.java).setup().get()
        waitUntil { teacher.findViewById<TextView>(R.id.tv_nickname).text.toString() == "Teacher" }
        realName(teacher, "李老师", "110101201206084560")

        // Logout asks first: quitting keeps the session, confirming clears it and returns to the start.
        centre.findViewById<View>(R.id.btn_logout).performClick()
        ShadowDialog.getLatestDialog().apply { tap(R.id.stv_quit); assertFalse(isShowing) }
        // Quit leaves the token in place.
        assertNotNull(UserSession.token)
        centre.findViewById<View>(R.id.btn_logout).performClick()
        ShadowDialog.getLatestDialog().apply { tap(R.id.stv_back_to_verify); assertFalse(isShowing) }
        assertNull(UserSession.token)
        // The logout reply closes the screens, then starts the start screen, on the request's thread.
        val app = shadowOf(centre.application)
        // Drains queued started intents until one targets SplashActivity; the sequence ends when
        // none remain, and waitUntil retries.
        waitUntil { generateSequence { app.nextStartedActivity }.any { it.component?.className == SplashActivity::class.java.name } }
        waitUntil { centre.isFinishing }
        // The backend must also have received the logout call.
        assertTrue(backend.received.any { it.path!!.endsWith("user/logout") })
    }
}
