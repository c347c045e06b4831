/*
 * Drives MyPersonalActivity through TestBackend. open() logs an account in, builds the activity
 * and waits for its profile; each test then taps rows, tabs and dialogs and checks both the screen
 * and UserSession. Changes made here (avatar, password, birthday, nickname) are confirmed by
 * opening the screen again and reading them back from the backend. Every open() replaces the
 * controller field, and the activity getter reads the latest one, so text() and tap() always work
 * on the screen opened last. Dialogs are taken from ShadowDialog's latest dialog, and their
 * buttons are tapped inside the dialog's own window.
 */
package com.privolor.lilyclub.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.privolor.lilyclub.R
import com.privolor.lilyclub.audio.AudioRecordMonitor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.UserSession
import support.TestBackend
import support.TestBackend.waitUntil
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The personal centre (MyPersonalActivity) driven against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PersonalCentreTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced by each open(); kept so that a test can drive lifecycle steps such as pause and
     * resume.
     */
    private lateinit var controller: ActivityController<MyPersonalActivity>
    private val activity get() = controller.get()

    /** Logs [phone] in and opens the personal centre once its profile has arrived. */
    private fun open(phone: String): MyPersonalActivity {
        TestBackend.login(phone)
        // With the stored nickname cleared first, a non-empty nickname field is taken as the sign
        // that the profile has loaded.
        UserSession.nickName = null
        controller = Robolectric.buildActivity(MyPersonalActivity::class.java).setup()
        waitUntil { text(R.id.tv_nickname).isNotEmpty() }
        return activity
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * performClick returns true only when a click listener ran, so the assertion also proves that
     * the view is wired; root lets views inside a dialog's window be found.
     */
    private fun tap(id: Int, root: View = activity.window.decorView) = assertTrue(root.findViewById<View>(id).performClick())
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Turns milliseconds into yyyy-MM-dd day text, to compare with the dates the screen shows.
     */
    private fun day(millis: Long) = SimpleDateFormat("yyyy-MM-dd").format(Date(millis))
    private fun grant(vararg perms: String) = shadowOf(app).grantPermissions(*perms)

    @Test
    fun profileIsShownAndTabsSwitchPanels() {
        // Set before open(), so the version row reads this value from the package info.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.3.4"
        open("10000000001")
        assertEquals("Teacher", text(R.id.tv_nickname))
        assertEquals("男", text(R.id.personal_sex))
        // The backend keeps the birthday as milliseconds, and the screen shows it as a day.
        assertEquals(day(1426377600000), text(R.id.tv_birthday))
        assertEquals("2.3.4", text(R.id.tv_version))
        // This account has no paid order: no jump tab; once it has one, the tab shows.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_ie_jump).visibility)
        // markPaid changes the backend's record, so the second open() sees the paid order.
        TestBackend.backend.markPaid("10000000001")
        open("10000000001")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_ie_jump).visibility)

        val panels = listOf(R.id.lin_personal, R.id.lin_setting, R.id.lin_about_us)
        // Each tab shows only one panel: tab i shows panels[(i + 1) % 3]. So btn_setting (i = 0)
        // shows lin_setting, btn_about_us (i = 1) shows lin_about_us, and btn_mypersonal (i = 2)
        // wraps round to lin_personal.
        listOf(R.id.btn_setting, R.id.btn_about_us, R.id.btn_mypersonal).forEachIndexed { i, tab ->
            tap(tab)
            assertTrue(activity.findViewById<View>(tab).isSelected)
            assertEquals(panels.map { if (it == panels[(i + 1) % 3]) View.VISIBLE else View.GONE },
                panels.map { activity.findViewById<View>(it).visibility })
        }
    }

    @Test
    fun avatarFromCameraOrGalleryIsScaledUploadedAndShown() {
        open("13800000002")
        // Grants the permissions that the app's PermissionUtils lists, so the photo actions run
        // without a prompt.
        grant(*com.core.lib_base.utils.PermissionUtils.getBasicPermissions())
        // The prefix of the addresses the backend gives to uploaded files; an avatar that starts
        // with it has been uploaded.
        val files = TestBackend.backend.baseUrl + "files/"
        fun picture(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        // Camera: the photo is written where the capture intent was told to put it.
        tap(R.id.iv_change_avatar)
        tap(R.id.tv_take_photo, latestDialog().window!!.decorView)
        // peek leaves the intent in place, so that receiveResult can match the result to this
        // request.
        val capture = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.jpg").outputStream()
            .use { picture(900, 600).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Cleared so that the wait below passes only on the address set by this upload.
        UserSession.headImg = null
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        waitUntil { UserSession.headImg?.startsWith(files) == true }
        val camera = UserSession.headImg!!
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        // The uploaded file is read back from the cache. A 900 × 600 photo arrives as 300 × 200: a
        // third on each side, with the 3:2 shape kept.
        val sent = BitmapFactory.decodeFile(File(app.cacheDir, "uploadimage1002.jpg").path)
        assertEquals(300 to 200, sent.width to sent.height)

        // Gallery: the picked image comes back as a content Uri.
        val picked = Uri.parse("content://media/external/images/media/7")
        val bytes = ByteArrayOutputStream().also { picture(200, 100).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The content resolver's shadow serves these JPEG bytes when the activity opens the picked
        // Uri.
        shadowOf(app.contentResolver).registerInputStream(picked, bytes.toByteArray().inputStream())
        tap(R.id.head_pic)
        tap(R.id.tv_from_album, latestDialog().window!!.decorView)
        val pick = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        // The avatar must differ from the camera one and still be an uploaded address.
        waitUntil { UserSession.headImg != camera && UserSession.headImg?.startsWith(files) == true }
        val gallery = UserSession.headImg

        // The backend keeps the new avatar: a fresh profile load brings it back.
        UserSession.headImg = null
        open("13800000002")
        waitUntil { UserSession.headImg != null }
        assertEquals(gallery, UserSession.headImg)
    }

    @Test
    fun passwordDialogShowsARefusalThenChangesThePasswordAndOpensEmptyAgain() {
        open("13800000005")
        tap(R.id.rl_change_number)
        val dialog = latestDialog()
        val (new, confirm) = listOf(R.id.edit_new_password, R.id.edit_confirm_password).map { dialog.findViewById<EditText>(it) }
        // Both password fields use the plain text input class.
        listOf(new, confirm).forEach { assertEquals(InputType.TYPE_CLASS_TEXT, it.inputType and InputType.TYPE_MASK_CLASS) }
        new.setText("abc12345")
        confirm.setText("abc12346")
        // Reset so that the count below proves the mismatch message is shown exactly once.
        ShadowToast.reset()
        tap(R.id.stv_back_to_verify, dialog.window!!.decorView)
        waitUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        // A mismatch keeps the dialog open for correction.
        assertTrue(dialog.isShowing)

        confirm.setText("abc12345")
        tap(R.id.stv_back_to_verify, dialog.window!!.decorView)
        // A successful change dismisses the dialog.
        waitUntil { !dialog.isShowing }
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast())
        // Logs in with the new password, which only works if the backend now holds it.
        TestBackend.login("13800000005", "abc12345")
        tap(R.id.rl_change_number)
        // The old field references are read, so this passes only if those same fields were emptied
        // before the dialog showed again.
        assertEquals(listOf("", ""), listOf(new, confirm).map { it.text.toString() })
    }

    @Test
    fun birthdayDialogAndNicknameScreenUpdateTheProfile() {
        open("13800000002")
        tap(R.id.tv_birthday)
        val dialog = latestDialog()
        // Confirming the date dialog without moving it keeps its initial date, which the test
        // expects to be today.
        tap(R.id.sexsure, dialog.window!!.decorView)
        val today = day(System.currentTimeMillis())
        waitUntil { text(R.id.tv_birthday) == today }
        assertFalse(dialog.isShowing)

        tap(R.id.tv_nickname)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CompileNameActivity::class.java.name, started.component?.className)
        // Builds CompileNameActivity from the started intent, as the system would.
        val edit = Robolectric.buildActivity(CompileNameActivity::class.java, started).setup().get()
        // The surrounding spaces must be trimmed before the nickname is saved.
        edit.findViewById<EditText>(R.id.complie_edit).setText(" 红红 ")
        edit.findViewById<View>(R.id.btn_sure).performClick()
        waitUntil { edit.isFinishing }
        // Pausing and resuming the personal centre brings the new nickname onto its screen.
        controller.pause().resume()
        assertEquals("红红", text(R.id.tv_nickname))

        // Both changes are kept by the backend.
        open("13800000002")
        assertEquals("红红", text(R.id.tv_nickname))
        assertEquals(today, text(R.id.tv_birthday))
    }

    @Test
    fun protocolRowsAndJumpTabOpenTheirPages() {
        open(TestBackend.PHONE)
        // The default test account has a paid order, so the jump tab is shown.
        val jump = activity.findViewById<View>(R.id.btn_ie_jump)
        assertEquals(View.VISIBLE, jump.visibility)
        // Each protocol row opens PrivacyActivity with its own title in the "webTitle" extra.
        for ((row, title) in listOf(R.id.rl_registration to "用户注册协议", R.id.rl_privacy to "用户隐私协议")) {
            tap(row)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(PrivacyActivity::class.java.name, intent.component?.className)
            assertEquals(title, intent.getStringExtra("webTitle"))
        }
        tap(R.id.btn_ie_jump)
        // The jump tab starts its screen asynchronously, so the test waits for a started intent
        // before taking it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(HomeWebActivity::class.java.name, web.component?.className)
        // The jump opens HomeWebActivity with the same level address that HomeWebActivityTest
        // uses.
        assertEquals(TestBackend.backend.baseUrl + "level?level=2", web.getStringExtra("home_web_url"))
    }

    @Test
    fun settingsMicTestPushSwitchAndWriteOff() {
        open(TestBackend.PHONE)
        grant(Manifest.permission.RECORD_AUDIO)
        // A read that brings nothing ends a session, and the microphone is free for the next one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = 0
        })
        // Runs one monitoring session to its end with the empty source, before the real source is
        // installed.
        runBlocking { AudioRecordMonitor.getNoiseLevel {} }
        // A steady amplitude of 1000: mean square 10^6, shown as 60.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Fills exactly the requested slice with 1000 and reports all of it as read.
                data.fill(1000, offset, offset + size)
                return size
            }
        })
        tap(R.id.btn_setting)
        val level = activity.findViewById<ProgressBar>(R.id.pb_audio)
        // The first tap starts the microphone test and shows its progress frame. The second tap
        // stops it, resets the bar to 0 and shows the hint.
        tap(R.id.rl_audio)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fl_mic_progress).visibility)
        waitUntil { level.progress == 60 }
        tap(R.id.rl_audio)
        waitUntil { level.progress == 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_mic_test_hint).visibility)

        val push = activity.findViewById<SwitchCompat>(R.id.switch_push)
        // Push starts enabled; one click turns it off in UserSession at once.
        assertTrue(push.isChecked)
        push.performClick()
        assertFalse(UserSession.isPushEnabled())

        tap(R.id.btn_mypersonal)
        tap(R.id.tv_write_off)
        // The write-off confirmation is an AppCompat AlertDialog; its positive button sends the
        // request.
        val confirm = latestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(confirm.getButton(Dialog.BUTTON_POSITIVE).performClick())
        // Running the main looper's pending tasks lets the reply's toast be shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("您的注销申请已提交，请等待审核结果", ShadowToast.getTextOfLatestToast())
    }
}
