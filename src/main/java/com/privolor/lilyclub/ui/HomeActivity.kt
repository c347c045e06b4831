/*
 * Home screen with a horizontal list of stories and a header showing the user's avatar and name.
 * initView sets up HomeAdapter and posts adjustSpacing to fragmentContainer so it runs once the
 * container has a size. initData, if the session has a user id, requests the story list and the
 * profile, which feed the adapter and the header. onResume refreshes the header from UserSession,
 * logs display metrics and reports the app version outside debug builds. The back key exits only
 * on a second press within two seconds. Item taps open HomeContentActivity with the story id, and
 * the header opens MyPersonalActivity.
 */
package com.privolor.lilyclub.ui

import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privolor.lilyclub.MyApp
import com.privolor.lilyclub.R
import com.privolor.lilyclub.base.BaseActivity2
import com.privolor.lilyclub.bean.PersonalData
import com.privolor.lilyclub.bean.StoryData
import com.privolor.lilyclub.databinding.ActivityHomeBinding
import com.privolor.lilyclub.mvvm.HomeActivityViewModel
import com.privolor.lilyclub.ui.adapter.HomeAdapter
import com.core.lib_base.base.adapter.BaseAdapter
import http.HttpRequestBuilder
import me.jessyan.autosize.internal.CustomAdapt
import session.UserSession
import utils.AppUtils
import utils.Logger
import utils.ToastUtils
import image.ImageLoader
import kotlin.math.max
import kotlin.math.min

/**
 * 首页
 */
class HomeActivity : BaseActivity2<HomeActivityViewModel, ActivityHomeBinding>(), View.OnClickListener,
    BaseAdapter.OnItemClickListener, CustomAdapt {
    /**
     * Time of the last back press in milliseconds. Its starting value of 0 makes the first press
     * always show the toast.
     */
    private var lastBackPressTime: Long = 0
    private var adapter: HomeAdapter? = null

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is always consumed here, so the activity closes only through
        // exitOnDoubleBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitOnDoubleBack()
            return true
        }
        return false
    }

    override fun getSizeInDp(): Float {
        return BASE_WIDTH_DP
    }

    override fun isBaseOnWidth(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_home
    }

    override fun initData() {
        // Without a stored user id nothing is requested, and the list and header keep their
        // current content.
        val userId = UserSession.userId ?: return
        showLoading()
        viewModel.refreshData().observe(
            this
        ) { items -> onStoryListLoaded(this, items) }

        // The two requests are independent and update different views, so the order they return in
        // does not matter.
        viewModel.refreshInformation(userId.toLong()).observe(
            this
        ) { data -> onUserInfoLoaded(this, data) }
    }

    private fun onStoryListLoaded(activity: HomeActivity, items: List<StoryData?>?) {
        activity.adapter?.setData(items as MutableList<StoryData?>)
    }

    private fun onUserInfoLoaded(activity: HomeActivity, data: PersonalData) {
        activity.setUserInfo(data.headImg, data.cnName)
    }

    override fun initView() {
        val appAdapter = HomeAdapter(this)
        adapter = appAdapter
        appAdapter.setOnItemClickListener(this)
        val recyclerView: RecyclerView = viewBinding.recyclerView
        recyclerView.setLayoutManager(LinearLayoutManager(this, RecyclerView.HORIZONTAL, false))
        recyclerView.setAdapter(appAdapter)

        // Posting defers the measurement until after layout. adjustSpacing still returns early if
        // either size is zero.
        viewBinding.fragmentContainer.post{ applySpacing(this) }
        this@HomeActivity.findViewById<RelativeLayout>(R.id.view_user_info).setOnClickListener(this)

    }

    private fun applySpacing(activity: HomeActivity) {
        activity.adjustSpacing()
    }

    private fun adjustSpacing() {
        val root = viewBinding.fragmentContainer
        val width = root.getWidth()
        val height = root.getHeight()
        if (width <= 0 || height <= 0) {
            return
        }
        // Taking the short and long sides makes the ratio the same in either orientation. For
        // example, a 2400x1080 px container gives 1080/2400 = 0.45, and 0.45 × 812/375 ≈ 0.974.
        val screenWidth = min(width, height).toFloat()
        val screenHeight = max(width, height).toFloat()
        val scale = screenWidth / screenHeight * BASE_WIDTH_DP / BASE_HEIGHT_DP
        // Continuing the example, the 100 dp design margin becomes about 97.4 dp.
        val shadowTopMarginDp = BASE_SHADOW_TOP_MARGIN_DP * scale
        Logger.i("HomeVerticalSpacing", "root=" + width + "x" + height + "px scale=" + scale + " shadowTopMargin=" + shadowTopMarginDp.toInt() + "dp")
        // Hands the same scale to the adapter before the padding is set.
        adapter?.scale = scale
        // Pixels per design dp, from the container width. A width of 2400 px gives 2400/812 ≈
        // 2.956.
        val densityScale = width / BASE_WIDTH_DP
        val recyclerView = viewBinding.recyclerView
        // Top padding is (margin + 13.5 − 50) dp in pixels, so (97.4 + 13.5 − 50) × 2.956 ≈ 180 px
        // in the example. It is clamped at 0 when the scale drops below about 0.365, and the
        // bottom padding is set to 0.
        recyclerView.setPaddingRelative(recyclerView.getPaddingStart(), ((shadowTopMarginDp + VISUAL_SHADOW_ADJUST_DP - BASE_PADDING_TOP_DP) * densityScale).toInt().coerceAtLeast(0), recyclerView.getPaddingEnd(), 0)
    }

    private fun setUserInfo(headImg: String?, cnName: String?) {
        ImageLoader.load(viewBinding.ivHead, headImg, R.mipmap.ic_my_head)
        viewBinding.tvName.setText(cnName)
    }

    private fun exitOnDoubleBack() {
        val currentTime = System.currentTimeMillis()
        // The test is strictly greater than, so a second press exactly 2000 ms later still exits.
        // Each press that shows the toast restarts the window.
        if (currentTime - lastBackPressTime > 2000L) {
            lastBackPressTime = currentTime
            ToastUtils.show("再按一次退出")
            return
        }
        finish()
    }

    override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
        val intent = Intent(this@HomeActivity, HomeContentActivity::class.java)
        // A null item puts `storyId` as null.
        val item = adapter?.getItem(position)
        intent.putExtra("storyId", item?.id)
        startActivity(intent)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.view_user_info -> startActivity(Intent(this@HomeActivity, MyPersonalActivity::class.java))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val metrics = getResources().getDisplayMetrics()
        Logger.i(
            "HomeItemDensity",
            ("onConfigurationChanged density=" + metrics.density
                    + " dpi=" + metrics.densityDpi
                    + " widthPx=" + metrics.widthPixels
                    + " heightPx=" + metrics.heightPixels)
        )
    }


    override fun onResume() {
        super.onResume()
        val metrics = getResources().getDisplayMetrics()
        Logger.i(
            "HomeItemDensity",
            ("onResume density=" + metrics.density
                    + " dpi=" + metrics.densityDpi
                    + " widthPx=" + metrics.widthPixels
                    + " heightPx=" + metrics.heightPixels)
        )
        reportEquipmentVersion()
        // Re-reads the session on every resume, so values stored there while another screen was on
        // top appear on return.
        setUserInfo(UserSession.headImg, UserSession.cnName)
    }

    private fun reportEquipmentVersion() {
        // Skipped in debug builds. The request is fired without reading any result here.
        if (MyApp.isDebug) return
        HttpRequestBuilder.create(this)
            .url("api/cmscore/equipment/v/up")
            .param("version", AppUtils.getVersionName(this))
            .param("osType", 1)
            .execute()
    }

    companion object {
        /**
         * Design size of 812x375 dp. The width is also the value CustomAdapt scales to.
         */
        private const val BASE_WIDTH_DP = 812f
        private const val BASE_HEIGHT_DP = 375f
        private const val BASE_SHADOW_TOP_MARGIN_DP = 100
        private const val BASE_PADDING_TOP_DP = 50f
        private const val VISUAL_SHADOW_ADJUST_DP = 13.5f
    }
}
