/*
 * Base for view-model and view-binding activities that draw full screen behind hidden system bars.
 * The immersive setup runs in onCreate, after each configuration change and whenever the window
 * regains focus. One loading dialog is created on first use and reused. Subclasses show it, and it
 * closes when the view model posts to its error or completion LiveData. While on the main thread,
 * resources get their density rescaled through AutoSize.
 */
package com.privolor.lilyclub.base

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewbinding.ViewBinding
import com.core.lib_base.base.activity.BaseVmVbActivity
import com.core.lib_base.base.viewmodel.BaseViewModel
import loading.LoadingDialog
import me.jessyan.autosize.AutoSizeCompat
import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.internal.CustomAdapt

abstract class BaseActivity2<VM : BaseViewModel, VB : ViewBinding> :
    BaseVmVbActivity<VM, VB>() {
    private var loadingDialog: LoadingDialog? = null

    private val className = this.javaClass.simpleName

    private fun setImmersiveMode() {
        // Make the display cutout extend behind it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 刘海屏
            val layoutParams = window.attributes
            // SHORT_EDGES lets content extend into the cutout area; this field exists only from
            // API 28, hence the version check.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = layoutParams
        }

        // Content draws behind the bars first, then the bars are hidden, and a swipe shows them
        // only for a moment.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val baseView = window.decorView
        val controller = WindowInsetsControllerCompat(window, baseView)
        controller.hide(WindowInsetsCompat.Type.systemBars())

        // 如果需要隐藏状态栏和导航栏, 可以设置此项, 让其半透明显示
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    fun dismissLoading() {
        // Dialog calls are skipped once the activity is finishing or destroyed.
        if (isActivityUnavailable(this)) {
            return
        }
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing) {
                loadingDialog!!.dismissDialog()
            }
        }
    }

    override fun observeViewModel() {
        // Either an error or a completion ends the loading state, so a request must post to one of
        // them for its dialog to close.
        mViewModel.errorLiveData().observe(this) {
            dismissLoading()
        }
        mViewModel.completeLiveData().observe(this) {
            dismissLoading()
        }
    }

    /**
     * A null activity also counts as unavailable.
     */
    protected fun isActivityUnavailable(activity: Activity?): Boolean {
        return activity == null || activity.isFinishing || activity.isDestroyed
    }

    fun showLoading() {
        if (isActivityUnavailable(this)) {
            return
        }
        // The dialog is built once per activity, and prepare runs before every show.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
        }

        loadingDialog?.prepare()
        loadingDialog?.show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setImmersiveMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //键盘弹出不遮挡输入框
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onCreate(savedInstanceState)
        setImmersiveMode()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setImmersiveMode()
        }
    }

    override fun getResources(): Resources {
        // Density is converted only on the main thread, and other threads get the unconverted
        // resources. AutoSizeConfig is a shared singleton, and its screen size is refreshed from
        // the current metrics on every call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val res = super.getResources()
            val displayMetrics = res.displayMetrics
            AutoSizeConfig.getInstance().screenWidth = displayMetrics.widthPixels
            AutoSizeConfig.getInstance().screenHeight = displayMetrics.heightPixels
            // Activities implementing CustomAdapt supply their own adaptation settings, while all
            // others use the global ones.
            if (this is CustomAdapt) {
                AutoSizeCompat.autoConvertDensityOfCustomAdapt(res, this)
            } else {
                AutoSizeCompat.autoConvertDensityOfGlobal(res)
            }
            return res
        } else {
            return super.getResources()
        }
    }

    fun getClassName(): String {
        return className
    }
}
