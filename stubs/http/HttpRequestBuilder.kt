// Stand-in for the update library's request builder: sends the version request and asks the user to update when the server has a newer version.
package http

import android.app.AlertDialog
import android.content.Context
import api.ServerConfig
import com.xuexiang.xupdate.entity.UpdateError
import okhttp3.HttpUrl.Companion.toHttpUrl

class HttpRequestBuilder private constructor(private val context: Context) {
    private var url = ""
    private val params = LinkedHashMap<String, Any>()

    /** A path under the API server's base URL. */
    fun url(url: String) = apply { this.url = url }

    fun param(key: String, value: Any) = apply { params[key] = value }

    /** The reply goes to the configured parser; a newer version is offered in a prompt, a failure goes to the error listener. */
    fun execute() {
        val config = e2.b
        config.httpService.get(config.client, ServerConfig.apiBaseUrl.toHttpUrl().resolve(url)!!, params) { reply ->
            reply.mapCatching { config.parser.parse(it) }
                .onSuccess { version -> if (version != null) showPrompt(version) }
                .onFailure { config.failureListener(UpdateError(UpdateError.CHECK_FAILED, it.toString())) }
        }
    }

    private fun showPrompt(version: String) {
        AlertDialog.Builder(context)
            .setTitle("发现新版本")
            .setMessage("新版本 $version 已发布，请更新到最新版本。")
            .setPositiveButton("知道了", null)
            .show()
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = HttpRequestBuilder(context)
    }
}
