/*
 * Rewrites each outgoing OkHttp request with shared headers (source, app, device id, token, user
 * agent) and passes the copy down the chain. The token, device id and user agent are all read
 * again on every request, so a login or logout applies to the next call.
 */
package interceptor

import android.os.Build
import android.provider.Settings
import com.core.lib_base.base.BaseApp
import okhttp3.Interceptor
import okhttp3.Response
import session.UserSession
import utils.AppUtils

/**
 * 【请求头拦截器】
 *
 * 自动添加公共请求头：
 * - source、app：来源与应用标识
 * - DX-Device：设备识别码
 * - token：当前登录 token（存在时）
 * - User-Agent：应用版本信息
 */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // 获取当前 token
        val token = UserSession.token
        // 构建新的请求，添加公共请求头
        val request = chain.request()
            .newBuilder()
            .header("source", "210")
            .apply {
                // A caller-set app header, as in uploadImage, is kept; otherwise 210 is used.
                val appHeader = "app"
                // The value is read from the original request first, so an explicit app header
                // such as uploadAvatar's u_av survives the rewrite.
                val callerApp = chain.request().header(appHeader)
                if (callerApp == null) {
                    header(appHeader, "210")
                } else {
                    header(appHeader, callerApp)
                }
            }
            .header("DX-Device", deviceId)
            .apply {
                // A null or empty token leaves the token header off entirely, so logged-out
                // requests carry no token field.
                if (!token.isNullOrEmpty()) {
                    header("token", token)
                }
            }
            .header("User-Agent", userAgent)
            .build()
        return chain.proceed(request)
    }

    /**
     * These are getters with no backing field, so ANDROID_ID, the version name and the network
     * type are queried again on every request.
     */
    companion object {
        /**
         * 获取设备唯一识别码
         *
         * @return 设备唯一识别码
         */
        val deviceId: String
            get() = Settings.Secure.getString(
                BaseApp.instance.contentResolver,
                Settings.Secure.ANDROID_ID
            )

        /**
         * 获取用户代理（包含应用信息、Android 版本、设备型号、网络类型）
         *
         * @return 用户代理字符串
         */
        val userAgent: String
            get() {
                // For example, version 2.1.0 on Android 13 over Wi-Fi gives
                // "lilytribe/2.1.0,Version/2.1.0,Android/13,Brand/<brand>,Model/<model>,NetWork/WIFI".
                val versionName = AppUtils.getAppVersionName(BaseApp.application)
                return StringBuilder()
                    .append("lilytribe")
                    .append("/")
                    .append(versionName)
                    .append(",Version/")
                    .append(versionName)
                    .append(",Android/")
                    .append(Build.VERSION.RELEASE)
                    .append(",Brand/")
                    .append(Build.BRAND)
                    .append(",Model/")
                    .append(Build.MODEL)
                    .append(",NetWork/")
                    .append(if (AppUtils.isWifiConnected()) "WIFI" else "WWAN")
                    .toString()
            }
    }
}
