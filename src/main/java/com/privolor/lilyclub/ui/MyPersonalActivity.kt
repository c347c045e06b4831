/*
 * Runs a tabbed personal-center screen with profile, settings and about panels, plus a jump tab
 * whose visibility depends on the loaded profile. initData loads the profile through the view
 * model, and bindPersonalData copies it into both UserSession and the views. initListeners wires
 * the clicks and the dialog callbacks, and each callback posts an edit back through the view model
 * and updates the views when its LiveData emits. An avatar change passes a permission check, opens
 * the MediaPickerDialog and returns through onActivityResult, which scales and saves the bitmap
 * before uploadImage and updateAvatar send it. The microphone test is started and stopped only
 * through setNoiseMonitoring, which keeps micTestRunning, the visible views and AudioRecordMonitor
 * in step.
 */
package com.privolor.lilyclub.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.privolor.lilyclub.R
import com.privolor.lilyclub.audio.AudioRecordMonitor
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.bean.AvatarData
import com.privolor.lilyclub.bean.PersonalData
import com.privolor.lilyclub.databinding.ActivityMyPersonalBinding
import com.privolor.lilyclub.mvvm.MyPersonalViewModel
import com.privolor.lilyclub.record.RecordLogReportManager
import com.privolor.lilyclub.ui.dialog.BirthDayDialog
import com.privolor.lilyclub.ui.dialog.RealNameInformationDialog
import com.privolor.lilyclub.widget.appUpdate.updateV2.VersionData
import com.core.lib_base.base.BaseApp
import com.core.lib_base.utils.PermissionUtils
import http.HttpRequestBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import l.PermissionSettingDialog
import l.MediaPickerDialog
import l.ResetPasswordDialog
import l.VerifyRetryDialog
import me.jessyan.autosize.internal.CustomAdapt
import pub.devrel.easypermissions.EasyPermissions
import session.UserSession
import utils.AppUtils
import utils.BitmapUtils
import utils.CacheCleaner
import utils.ImageFileHelper
import utils.Logger
import utils.PasswordValidator
import utils.ToastUtils
import image.load
import java.io.File

/**
 * Implements OnClickListener so most views share one onClick dispatch, PermissionCallbacks so
 * EasyPermissions can report request results back here, and CustomAdapt so the screen sets its own
 * scaling base.
 */
class MyPersonalActivity : BaseActivity2<MyPersonalViewModel, ActivityMyPersonalBinding>(), View.OnClickListener,
    EasyPermissions.PermissionCallbacks, CustomAdapt {

    private val tag = MyPersonalActivity::class.java.simpleName

    /**
     * Created on the first showBottomDialog call and reused after that, so its click listener is
     * built only once.
     */
    private var bottomDialog: MediaPickerDialog? = null
    /**
     * Stays 0 until initData copies it from UserSession; it is sent as a string in the update
     * requests and appended to the saved upload file name.
     */
    private var userId = 0
    /**
     * Holds the last date picked in BirthDayDialog so the request's observer formats that value.
     */
    private var birthday: Long = 0
    private var headImg = ""

    /**
     * Lazy, but initListeners reads all three to attach listeners, so they exist from then on.
     */
    private val logOutDialog by lazy { VerifyRetryDialog(this) }
    private val changePasswordDialog by lazy { ResetPasswordDialog(this) }
    private val birthDayDialog by lazy { BirthDayDialog(this) }

    /**
     * Avatar and microphone requests use different codes so onPermissionsDenied and
     * onPermissionsGranted can tell them apart.
     */
    private val permissionRequestCode = 10001
    private val recordAudioRequestCode = 10002
    private val recordAudioPermission = Manifest.permission.RECORD_AUDIO
    /**
     * Changed only inside setNoiseMonitoring; it lets repeated start or stop calls return early.
     */
    private var micTestRunning = false

    /**
     * Takes the upload result and saves its URL as the profile image; when the update emits, it
     * shows the result, stores the URL in UserSession and reloads img_head with icon_tx as
     * placeholder.
     */
    private fun updateAvatar(data: List<AvatarData>) {
        showLoading()
        // Only the first URL is used; an empty list throws IndexOutOfBoundsException.
        // Kept in a field, as birthday is, so the observer of an earlier call shows this URL, not its own.
        headImg = data[0].url
        viewModel.updateheadImgInformation(userId.toString(), headImg)
            .observe(this) {
                dismissLoading()
                Logger.info(tag, it.toString())
                ToastUtils.show(it)
                UserSession.headImg = headImg
                findViewById<ImageView>(R.id.img_head).load(headImg, R.drawable.icon_tx)
            }
    }

    /**
     * A value of 1 shows 男 (male); any other value, including 0 or an unknown code, shows 女
     * (female).
     */
    private fun setSexText(sex: Int) {
        when (sex) {
            1 -> {
                findViewById<TextView>(R.id.personal_sex).text = "男"
            }

            else -> {
                findViewById<TextView>(R.id.personal_sex).text = "女"
            }
        }
    }

    /**
     * Writes the profile into UserSession first and then fills the views, so tv_nickname shows the
     * session value, which is nickName or cnName when nickName is empty.
     */
    private fun bindPersonalData(data: PersonalData) {
        if (PasswordValidator.isNotEmpty(data.nickName)) {
            UserSession.nickName = data.nickName
        } else {
            UserSession.nickName = data.cnName
        }
        UserSession.setIdCardName(data.idCardName)
        UserSession.setIdCard(data.idCard)
        UserSession.setGameLockStatus(data.gameLockStatus)
        UserSession.headImg = data.headImg

        findViewById<TextView>(R.id.tv_nickname).text = UserSession.nickName
        setSexText(data.sex)
        UserSession.setSex(data.sex)
        // The raw birthday value goes to formatDate with a year-month-day pattern, the same
        // pattern the birthday dialog callback uses.
        findViewById<TextView>(R.id.tv_birthday).text = PasswordValidator.formatDate(data.birthday, "yyyy-MM-dd")
        findViewById<ImageView>(R.id.img_head).load(data.headImg, R.drawable.icon_tx)

        val maskedPhone = UserSession.getMaskedPhone()

        // These accounts always get the jump tab
        if (maskedPhone == "130****0001" ||
            maskedPhone == "130****0002" ||
            maskedPhone == "130****0003")
            data.havePaidOrder = 1

        // The forced value above is written into the passed PersonalData object itself; 0 hides
        // the jump tab, and any other value shows it.
        if (data.havePaidOrder == 0) {
            findViewById<TextView>(R.id.btn_ie_jump).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.btn_ie_jump).visibility = View.VISIBLE
        }
    }

    /**
     * Treats any server version string that differs from the installed version name as an update,
     * so a lower server version counts as well; a null or empty version only shows the up-to-date
     * toast.
     */
    private fun checkVersion(data: VersionData) {
        val newVersion = data.version
        if (!newVersion.isNullOrEmpty() && newVersion != AppUtils.getVersionName(this)) {
            // Reports the installed version with osType 1; the response is not read here.
            HttpRequestBuilder.create(this)
                .url("api/cmscore/equipment/v/up")
                .param("version", AppUtils.getVersionName(this))
                .param("osType", 1)
                .execute()
        } else {
            ToastUtils.show("已是最新版本")
        }
    }

    /**
     * Starting needs the microphone permission at call time, and without it nothing is launched;
     * each level the monitor reports is written straight into pb_audio, and the coroutine runs in
     * lifecycleScope, which is tied to this activity's lifecycle.
     */
    private fun handlerNoiseLevel(monitor: Boolean) {
        if (monitor) {
            if (EasyPermissions.hasPermissions(this, recordAudioPermission)) {
                lifecycleScope.launch {
                    AudioRecordMonitor.getNoiseLevel {
                        findViewById<ProgressBar>(R.id.pb_audio).progress = it
                    }
                }
            }
        } else {
            AudioRecordMonitor.stop()
        }
    }

    /**
     * A null or empty URL opens nothing; otherwise HomeWebActivity receives it under the
     * home_web_url extra.
     */
    private fun openWebPage(url: String?) {
        if (!TextUtils.isEmpty(url)) {
            val intent = Intent(this, HomeWebActivity::class.java)
            intent.putExtra("home_web_url", url)
            startActivity(intent)
        }
    }

    /**
     * Compares views by reference; findViewById returns the same instances each time, so equality
     * holds. The jump tab has no panel, so selecting it hides all three panels.
     */
    private fun selectTab(selected: View) {
        val tabs = listOf(
            findViewById<TextView>(R.id.btn_mypersonal),
            findViewById<TextView>(R.id.btn_setting),
            findViewById<TextView>(R.id.btn_about_us),
            findViewById<TextView>(R.id.btn_ie_jump)
        )

        for (tab in tabs) {
            tab.isSelected = tab == selected
        }

        findViewById<LinearLayout>(R.id.lin_personal).visibility =
            if (selected == findViewById<TextView>(R.id.btn_mypersonal)) View.VISIBLE else View.GONE

        findViewById<LinearLayout>(R.id.lin_setting).visibility =
            if (selected == findViewById<TextView>(R.id.btn_setting)) View.VISIBLE else View.GONE

        findViewById<LinearLayout>(R.id.lin_about_us).visibility =
            if (selected == findViewById<TextView>(R.id.btn_about_us)) View.VISIBLE else View.GONE

        // Leaving settings stops the microphone test; if the test is not running,
        // setNoiseMonitoring returns early and nothing changes.
        if (selected != findViewById<TextView>(R.id.btn_setting)) {
            setNoiseMonitoring(false)
        }
    }

    /**
     * A null file, meaning nothing was saved, is skipped without feedback; updateAvatar shows its
     * own loading before sending the returned URL.
     */
    private fun uploadImage(file: File?) {
        if (file != null) {
            showLoading()
            viewModel.getHeadAvatar(file).observe(this) {
                dismissLoading()
                Logger.info(tag, it.toString())
                updateAvatar(it)
            }
        }
    }

    /**
     * The equality check makes repeated calls harmless; for example, both onStop and selectTab can
     * request a stop without restarting or double-stopping the monitor.
     */
    private fun setNoiseMonitoring(running: Boolean) {
        if (running == micTestRunning) {
            return
        }
        micTestRunning = running
        updateMicTestView(running)
        handlerNoiseLevel(running)
    }

    /**
     * Each picker action checks its own permission again before launching, even though entry
     * already requested the basic set.
     */
    private fun showBottomDialog() {
        if (null != bottomDialog) {
            bottomDialog?.show()
        } else {
            bottomDialog = MediaPickerDialog(this, View.OnClickListener { view ->
                when (view.id) {
                    R.id.tv_take_photo -> {
                        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                            ToastUtils.show("不能拍照，没有相机权限")
                            return@OnClickListener
                        }
                        bottomDialog?.apply {
                            if (isShowing) {
                                dismiss()
                                // Request code 1 and the name image.jpg must match the camera
                                // branch of onActivityResult, which decodes that file from the
                                // pictures directory.
                                PasswordValidator.takePhoto(this@MyPersonalActivity, 1, "image.jpg")
                            }
                        }
                    }

                    R.id.tv_from_album -> {
                        if (!EasyPermissions.hasPermissions(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            )
                        ) {
                            ToastUtils.show("不能访问相册，没有存储权限")
                            return@OnClickListener
                        }

                        bottomDialog?.apply {
                            // Dismissing before launching means a second tap finds the dialog
                            // hidden and launches nothing.
                            if (isShowing) {
                                dismiss()
                                // Request code 2 must match the gallery branch of
                                // onActivityResult.
                                PasswordValidator.pickImage(this@MyPersonalActivity, 2)
                            }
                        }
                    }

                    R.id.tv_cancle -> {
                        bottomDialog?.apply {
                            if (isShowing) {
                                dismiss()
                            }
                        }
                    }
                }
            })
            bottomDialog?.show()
        }
    }

    /**
     * The hint and the progress frame are never visible together; when monitoring stops, the bar
     * reset is posted, so it runs on the UI thread after messages already queued there.
     */
    private fun updateMicTestView(monitoring: Boolean) {
        findViewById<TextView>(R.id.tv_mic_test_hint).visibility = if (monitoring) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_mic_progress).visibility = if (monitoring) View.VISIBLE else View.GONE
        if (!monitoring) {
            findViewById<ProgressBar>(R.id.pb_audio)?.post {
                findViewById<ProgressBar>(R.id.pb_audio).progress = 0
            }
        }
    }

    /**
     * For the avatar request, PermissionSettingDialog appears only when EasyPermissions reports
     * somePermissionDenied for the denied list; every denial is logged with a true flag.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (requestCode == permissionRequestCode) {
            if (EasyPermissions.somePermissionDenied(this, *perms.toTypedArray())) {
                PermissionSettingDialog(this).show()
            }
        }
        if (requestCode == recordAudioRequestCode) {
            ToastUtils.show("不能检测，没有麦克风录音权限")
        }
        RecordLogReportManager.logPermissionResult(true, perms)
    }

    /**
     * Any request code other than the microphone one opens the picker; grants are logged with a
     * false flag. EasyPermissions can call this method and onPermissionsDenied for the same
     * request when only some permissions were granted.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if (requestCode == recordAudioRequestCode) {
            setNoiseMonitoring(true)
        } else {
            showBottomDialog()
        }
        RecordLogReportManager.logPermissionResult(false, perms)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result is handled; a cancelled or failed one leaves the avatar
        // unchanged.
        if (Activity.RESULT_OK == resultCode && RESULT_CANCELED != resultCode) {
            // 1: photo taken with the camera, 2: image picked from the gallery
            when (requestCode) {
                1 -> {
                    // A missing or unreadable file makes decodeFile return null, which ends the
                    // method.
                    var photo = BitmapFactory.decodeFile("${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/image.jpg") ?: return
                    // The bitmap is scaled against 300 by 300; when a new bitmap comes back, the
                    // original is recycled and replaced, and when the same instance comes back, it
                    // is kept.
                    BitmapUtils.scaleBitmap(photo, 300.0, 300.0)?.apply {
                        if (photo != this) {
                            photo.recycle()
                            photo = this
                        }
                    }
                    // The file name is built from userId; for example, userId 42 gives
                    // uploadimage42.
                    uploadImage(ImageFileHelper.saveBitmap(photo, "uploadimage$userId"))
                }

                2 -> {
                    // A result with no data gives a null URI; if getBitmap throws on that URI or
                    // on an unreadable image, the catch below prints the error and nothing is
                    // uploaded.
                    val fileUri = data?.data
                    try {
                        MediaStore.Images.Media.getBitmap(contentResolver, fileUri)?.apply {
                            var photo = this
                            BitmapUtils.scaleBitmap(photo, 300.0, 300.0)?.apply {
                                if (photo != this) {
                                    photo.recycle()
                                    photo = this
                                }
                            }
                            uploadImage(ImageFileHelper.saveBitmap(photo, "uploadimage$userId"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * A null view gives a null id, which matches no branch, so the click is ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.back_personal_lin -> {
                finish()
            }

            R.id.btn_mypersonal -> {
                selectTab(findViewById<TextView>(R.id.btn_mypersonal))
            }

            R.id.btn_setting -> {
                selectTab(findViewById<TextView>(R.id.btn_setting))
            }

            R.id.btn_about_us -> {
                selectTab(findViewById<TextView>(R.id.btn_about_us))
            }

            R.id.btn_ie_jump -> {
                showLoading()
                // Opens the returned URL in HomeWebActivity, and only when it is non-empty.
                viewModel.getQrCode().observe(this) {
                    Logger.debug(tag, it.url)
                    openWebPage(it.url)
                }
            }

            // Both avatar views share this path; a request made here returns with
            // permissionRequestCode, so a grant lands in the picker branch of
            // onPermissionsGranted.
            R.id.head_pic, R.id.iv_change_avatar -> {
                if (EasyPermissions.hasPermissions(this, *PermissionUtils.getBasicPermissions())) {
                    showBottomDialog()
                } else {
                    EasyPermissions.requestPermissions(
                        this,
                        "LILY故事会需要拍照及存储权限",
                        permissionRequestCode,
                        *PermissionUtils.getBasicPermissions()
                    )
                }
            }

            R.id.rl_change_number -> {
                changePasswordDialog.show()
            }

            R.id.btn_logout -> {
                logOutDialog.show()
            }

            R.id.rl_check_version -> {
                // The version check is fetched on each tap, and checkVersion decides between the
                // report call and the up-to-date toast.
                viewModel.getVersion().observe(this) {
                    Logger.info(tag, it.toString())
                    checkVersion(it)
                }
            }

            // The registration and privacy rows open the same activity and differ only in the
            // webTitle extra.
            R.id.rl_registration -> {
                val intent = Intent(this, PrivacyActivity::class.java)
                intent.putExtra("webTitle", "用户注册协议")
                startActivity(intent)
            }

            R.id.rl_privacy -> {
                val intent = Intent(this, PrivacyActivity::class.java)
                intent.putExtra("webTitle", "用户隐私协议")
                startActivity(intent)
            }

            // Confirming only shows the submitted toast; the negative button closes the dialog
            // with no action.
            R.id.tv_write_off -> {
                androidx.appcompat.app.AlertDialog.Builder(this).setMessage("确定要注销您的账号吗？").setPositiveButton("确定") { dialog, which ->
                    ToastUtils.show("您的注销申请已提交，请等待审核结果")
                }.setNegativeButton("取消", null).show()
            }
        }
    }

    /**
     * Marks the profile tab selected without calling selectTab, so which panel shows at first
     * depends on the layout.
     */
    override fun initListeners() {
        findViewById<TextView>(R.id.tv_nickname).text = UserSession.nickName
        findViewById<TextView>(R.id.tv_version).text = AppUtils.getVersionName(BaseApp.getContext())
        findViewById<TextView>(R.id.btn_mypersonal).isSelected = true

        findViewById<ImageView>(R.id.back_personal_lin).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_mypersonal).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_setting).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_about_us).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_ie_jump).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.head_pic).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_change_avatar).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rl_change_number).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_logout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rl_check_version).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rl_registration).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.rl_privacy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_nickname).setOnClickListener { startActivity(Intent(this, CompileNameActivity::class.java)) }
        findViewById<TextView>(R.id.tv_birthday).setOnClickListener { birthDayDialog.show() }
        findViewById<LinearLayout>(R.id.rl_real_name).setOnClickListener { RealNameInformationDialog().show(supportFragmentManager, "real") }

        // With the permission held, a tap toggles the test; otherwise it requests the permission
        // with recordAudioRequestCode, and a grant starts monitoring through onPermissionsGranted.
        findViewById<LinearLayout>(R.id.rl_audio).setOnClickListener {
            if (EasyPermissions.hasPermissions(this, recordAudioPermission)) {
                setNoiseMonitoring(!micTestRunning)
            } else {
                EasyPermissions.requestPermissions(this, "LILY故事会需要读取麦克风权限,用于监测麦克风是否可用", recordAudioRequestCode, recordAudioPermission)
            }
        }

        val pushSwitch = findViewById<SwitchCompat>(R.id.switch_push)
        // The checked state is set before the listener is attached, so loading the saved value
        // does not write it back.
        pushSwitch.isChecked = UserSession.isPushEnabled()
        pushSwitch.setOnCheckedChangeListener { _, isChecked ->
            UserSession.setPushEnabled(isChecked)
        }

        val clearNum = findViewById<LinearLayout>(R.id.rl_clear_num)
        val tvClearNum = findViewById<TextView>(R.id.tv_clear_num)

        val fileSize = CacheCleaner.getCacheSize()
        // A null cache size shows 0.0KB; the label refreshes only after a successful clear, while
        // the toast reports either outcome.
        tvClearNum.text = fileSize ?: "0.0KB"
        clearNum.setOnClickListener {
            val isCleared = CacheCleaner.clearCache()
            if (isCleared) {
                val cachedFileSize = CacheCleaner.getCacheSize()
                tvClearNum.text = cachedFileSize ?: "0.0KB"
            }
            ToastUtils.show(if (isCleared) "清理成功" else "清理失败")
        }

        logOutDialog.setOnRetryListener(object : VerifyRetryDialog.OnRetryListener {
            override fun onRetry() {
                // The session is cleared before the logout request, but the request still sends
                // the userId field, which was copied earlier.
                UserSession.logout()
                viewModel.getForUserLogout(userId.toString())
                    .observe(this@MyPersonalActivity) {
                        Logger.info(tag, it.toString())
                        dismissLoading()
                    }
            }
        })

        changePasswordDialog.setOnSubmitListener(object : ResetPasswordDialog.OnSubmitListener {
            override fun onSubmit(newPassword: String, conPassword: String) {
                showLoading()
                // On any emitted result, the dialog shows it, then closes and clears its inputs,
                // so a failed change also empties the fields.
                viewModel.getSubmitPassword(newPassword, conPassword).observe(this@MyPersonalActivity) {
                    dismissLoading()
                    Logger.info(tag, it.toString())
                    ToastUtils.show(it)
                    changePasswordDialog.dismiss()
                    changePasswordDialog.clearInputs()
                }
            }
        })

        birthDayDialog.setOnDateSelectListener(object : BirthDayDialog.OnDateSelectListener {
            override fun onDateSelected(time: Long) {
                showLoading()
                // Stored before the request so the observer formats the picked date, in the same
                // pattern bindPersonalData uses.
                birthday = time
                viewModel.updateBirthdayInformation(userId.toString(), time.toString()).observe(this@MyPersonalActivity) {
                    dismissLoading()
                    Logger.info(tag, it.toString())
                    ToastUtils.show(it)
                    findViewById<TextView>(R.id.tv_birthday).text = PasswordValidator.formatDate(birthday, "yyyy-MM-dd")
                }
            }
        })

        // tv_write_off goes through the shared onClick, which shows the confirmation dialog.
        findViewById<TextView>(R.id.tv_write_off).setOnClickListener(this)
    }

    override fun getLayoutId(): Int = R.layout.activity_my_personal

    /**
     * CustomAdapt scaling uses 812 dp along the screen width as the design base.
     */
    override fun getSizeInDp(): Float = 812f

    override fun isBaseOnWidth(): Boolean = true

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied
        // calls on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        // Shows a nickname cached elsewhere, for example after returning from CompileNameActivity;
        // an empty cached value leaves the current text.
        val cachedNickName = UserSession.getCachedNickName()
        if (PasswordValidator.isNotEmpty(cachedNickName)) {
            findViewById<TextView>(R.id.tv_nickname).text = cachedNickName
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops the microphone test whenever the screen is no longer visible.
        if (micTestRunning) {
            setNoiseMonitoring(false)
        }
    }

    override fun initData() {
        // The double-bang throws a NullPointerException if the session has no user id, before any
        // loading starts.
        userId = UserSession.userId!!
        showLoading()
        // Every profile emission is copied into UserSession and the views by bindPersonalData.
        viewModel.refreshInformation(userId.toLong()).observe(this) {
            bindPersonalData(it)
        }

        // Resolving and reporting the host address runs on the IO dispatcher; any exception is
        // printed and does not affect the screen.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val ip = AppUtils.resolveHostIp(host = "vod-oss-bj.media.example")
                RecordLogReportManager.reportNetworkIp("vod-oss-bj.media.example", ip)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
