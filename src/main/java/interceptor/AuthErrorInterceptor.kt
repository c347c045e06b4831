package interceptor

import android.content.Intent
import com.privolor.lilyclub.ui.SplashActivity
import com.core.lib_base.data.bean.ApiResponse
import ext.ActivityUtils
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import session.UserSession
import utils.AppActivityStack
import utils.JsonUtils
import utils.Logger

/**
 * 【登录错误拦截器】
 * <p>
 * 功能：在网络请求的 Interceptor 层统一处理登录相关错误码，
 * 当后端返回 -101101013 或 -101101005 时，结束所有页面、清除登录信息并跳转到启动页
 * <p>
 * 实现原理：
 * 1. 拦截 JSON 类型的 HTTP 响应
 * 2. 读取响应 JSON 中的 status 字段
 * 3. 如果是 -101101013 或 -101101005，则：
 * - 结束所有 Activity 页面
 * - 启动启动页 (SplashActivity)
 */
class AuthErrorInterceptor : Interceptor {

    private val TAG = AuthErrorInterceptor::class.java.simpleName

    override fun intercept(chain: Interceptor.Chain): Response {
        // The request proceeds unchanged; only the response is inspected.
        val originalResponse = chain.proceed(chain.request())
        // Set once the body has been read, so a failure after that still hands its content on.
        var rebuiltResponse: Response? = null

        try {
            // 只处理 JSON 响应
            val contentType = originalResponse.body?.contentType()
            // The subtype is compared ignoring case. A missing body or content type gives null
            // here, so the check fails and the response passes through.
            if (contentType?.subtype.equals("json", ignoreCase = true)) {
                // 读取响应体内容（需要重新构建响应对象，因为body只能读取一次）
                val responseBodyString = originalResponse.body?.string()
                // string() consumes the body, so a new body with the same content type is built to
                // pass downstream.
                val responseBody = responseBodyString?.toResponseBody(contentType)
                // 重新构建响应对象（因为body()只能调用一次）
                rebuiltResponse = originalResponse.newBuilder()
                    .body(responseBody)
                    .build()

                // 解析响应码
                val apiResponse =
                    JsonUtils.fromJson(responseBodyString, ApiResponse::class.java)
                val status = apiResponse.status

                // 检查是否需要处理登录错误
                handleAuthError(status)

                // The whole body of every JSON response is logged.
                Logger.d(TAG, responseBodyString)

                return rebuiltResponse
            }
        } catch (e: Throwable) {
            // 解析失败，忽略，继续正常处理
        }

        return rebuiltResponse ?: originalResponse
    }

    /**
     * 处理登录错误
     */
    private fun handleAuthError(status: Int) {
        // 需要重新登录的状态码
        if (status == -101101013 || status == -101101005) {
            // The top activity is taken before finishAll and later serves as the Context for
            // starting SplashActivity.
            val currentActivity = AppActivityStack.getInstance().topActivity()
            // If that activity is already destroyed, no page is closed, the session is kept, and
            // no redirect happens.
            if (ActivityUtils.isActivityDestroyed(currentActivity)) {
                return
            }
            // 结束所有页面
            AppActivityStack.getInstance().finishAll()
            // The session is cleared after the pages close and before SplashActivity starts, so
            // the splash screen finds no login.
            UserSession.clear()
            val intent = Intent(currentActivity, SplashActivity::class.java)
            currentActivity.startActivity(intent)
        }
    }
}
