/*
 * Test helpers that sign a user in over HTTP and pump Robolectric's main looper while the app's
 * requests run on other threads. Both servers are held by this object, so they start once and keep
 * their state from test to test, such as sessions and changed passwords. Plugin reads their URLs
 * before each app is created, which is also what starts them the first time.
 */
package support

import android.os.Looper
import androidx.core.content.FileProvider
import android.provider.Settings
import backend.BackendServer
import com.google.gson.JsonParser
import com.tencent.cloud.soe.task.net.WebsocketParamUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import session.UserSession
import soeserver.SoeServer

/**
 * The backend and speech-evaluation stand-ins for tests: started once per test sandbox, and the
 * settings "lilyclub.server" and "soe.server.url" pointed at them before each test's app is created.
 * Read the codes a user would see with backend.lastCaptcha and backend.lastSmsCode(phone).
 */
object TestBackend {
    /**
     * start() with its default port 0 binds any free port, so baseUrl is only known after this
     * runs.
     */
    val backend: BackendServer by lazy { BackendServer().start() }
    /**
     * The bound reference evaluates backend at once, so creating soe also starts the backend.
     */
    val soe: SoeServer by lazy { SoeServer(backend::secretKey) }

    /** Logs [phone] in through the backend's login call (type 1) and stores the session as LoginActivity does. */
    fun login(phone: String = PHONE, password: String = PASSWORD) {
        val body = """{"phone":"$phone","password":"$password","verifyCode":"","type":"1"}"""
            .toRequestBody("application/json".toMediaType())
        val reply = OkHttpClient().newCall(
            Request.Builder().url(backend.baseUrl + "api/usercenter/user/app/login").post(body).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        // A failed login carries no data object, and error() then throws IllegalStateException
        // with the whole reply.
        val data = reply.getAsJsonObject("data") ?: error("login failed: $reply")
        UserSession.token = data["token"].asString
        UserSession.name = data["name"].asString
        UserSession.phone = data["phone"].asString
        UserSession.userId = data["userId"].asInt
        // The reply's isPassVerify is stored in ifTrainer.
        UserSession.ifTrainer = data["isPassVerify"].asInt
    }

    /** Runs the main looper until [condition] holds, while the app's requests finish on their threads. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The condition is tested before the deadline, so one that already holds returns
            // without idling the looper.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // Runs tasks that request threads posted to the main thread, then sleeps so those
            // threads can make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    const val PHONE = "13000000001"
    const val PASSWORD = "lily2024ab"

    /** Registered in META-INF/services, so Robolectric runs it before it creates each test's app. */
    class Plugin : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() {
            // A device always has an ANDROID_ID (HeaderInterceptor sends it); Robolectric's starts empty.
            Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
            // Reading baseUrl here forces the lazy backend to start before the first app needs it.
            System.setProperty("lilyclub.server", backend.baseUrl)
            System.setProperty(WebsocketParamUtils.SERVER_URL_PROPERTY, soe.url)
            // FileProvider keeps each authority's folders in a static cache; each test's app has new ones.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .let { (it.get(null) as MutableMap<*, *>).clear() }
        }
    }
}
