// Stand-in for the HTTP library's settings (MyApp.initLibraries): the timeout of the OkHttp client it hands out.
package l1

import android.util.Log
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class a_2 private constructor() {
    private var timeoutMillis = 0L

    /** The connect, read and write timeout, in milliseconds. */
    fun G(millis: Int) = apply { timeoutMillis = millis.toLong() }

    fun client(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .apply {
            c.logTag?.let { tag ->
                addInterceptor { chain ->
                    chain.proceed(chain.request()).also { Log.d(tag, "${chain.request().url} -> ${it.code}") }
                }
            }
        }
        .build()

    companion object {
        private val instance = a_2()

        @JvmStatic
        fun o(): a_2 = instance
    }
}
