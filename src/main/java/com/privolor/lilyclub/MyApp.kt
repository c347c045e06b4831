/*
 * Application subclass whose onCreate runs app-wide startup in a fixed order. It stores the
 * AppViewModel in the companion, initializes ServerConfig, calls g.b.a.f(), and resets the VM
 * StrictMode policy on API 24 and up. It then configures the update builder through initUpdate and
 * initializes RecordLogReportManager and the AppActivityStack. initUpdate calls initLibraries
 * before building its chain, and errors from that chain are handled by the companion's
 * onUpdateError. The pages property supplies BaseApp with five login and picture-selector classes.
 */
package com.privolor.lilyclub

import android.os.Build
import android.os.StrictMode
import api.ServerConfig
import com.privolor.lilyclub.mvvm.AppViewModel
import com.privolor.lilyclub.record.RecordLogReportManager
import utils.AppActivityStack
import com.privolor.lilyclub.widget.appUpdate.AppUpdateHandler
import com.core.lib_base.base.BaseApp
import com.luck.picture.lib.PictureOnlyCameraFragment
import com.luck.picture.lib.PictureSelectorFragment
import com.luck.picture.lib.PictureSelectorPreviewFragment
import com.netease.nis.quicklogin.ui.CmccLoginActivity
import com.netease.nis.quicklogin.ui.YDQuickLoginActivity
import com.xuexiang.xupdate.entity.UpdateError
import l1.c
import o.h_2
import utils.Logger
import utils.ToastUtils

class MyApp : BaseApp() {
    private val simpleName = MyApp::class.java.simpleName

    companion object {
        private var debug = false

        /**
         * Backed by the private debug field, which starts as false and changes only through this
         * setter.
         */
        var isDebug: Boolean
            get() = debug
            set(value) {
                debug = value
            }

        /**
         * Inside the companion, this refers to the companion object, so TAG holds the companion's
         * simple name rather than MyApp's.
         */
        private var TAG = this::class.java.simpleName

        /**
         * 更新错误回调
         */
        private fun onUpdateError(error: UpdateError) {
            Logger.e("baseApp", error.toString())
            error.printStackTrace()
            Logger.e("baseApp", error.toString())

            //对更新过程中的错误进行额外的后续处理
            if (error.code == 4000 || error.code == 5000) {
                // Only error codes 4000 and 5000 are shown to the user as a toast; any other code
                // is only logged.
                ToastUtils.show(error.toString())
            }

        }

        /**
         * Assigned in onCreate; reading it before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appViewModel: AppViewModel
    }

    /**
     * initLibraries runs first, so its calls come before the builder chain. The chain sends update
     * errors to onUpdateError and ends with e(this), passing in the application.
     */
    private fun initUpdate() {
        initLibraries()
        e2.b.b()
            .a(false)
            .h(false)
            .g(true)
            .f(false)
            .m { onUpdateError(it) }
            .n(false)
            .j(h_2.a())
            .k(h_2())
            .l(AppUpdateHandler())
            .e(this)
    }

    private fun initLibraries() {
        c.d(this)
        c.c("XHttp")
        l1.a_2.o().G(20 * 1000)
    }

    override val pages: List<Class<*>>
        get() = listOf(
            CmccLoginActivity::class.java,
            YDQuickLoginActivity::class.java,
            PictureSelectorPreviewFragment::class.java,
            PictureSelectorFragment::class.java,
            PictureOnlyCameraFragment::class.java,
        )

    override fun onCreate() {
        super.onCreate()
        // Fills the companion's lateinit property right after super.onCreate(), before the other
        // startup calls run.
        appViewModel = getAppViewModelProvider()[AppViewModel::class.java]
        ServerConfig.init()

        g.b.a.f()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A VmPolicy built with no detect options enables no VM checks, so this replaces any
            // VM policy set earlier. Below API 24 the existing policy is left in place.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }

        initUpdate()
        RecordLogReportManager.initialize()

        AppActivityStack.getInstance().init(this)

        Logger.i("dev", "app onCreate 执行完成 is debug：false")
    }
}
