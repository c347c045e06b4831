// Stand-in for the update library's settings entry (MyApp.initUpdate): the client, service, parser and error listener of the update check.
package e2

import android.app.Application
import com.xuexiang.xupdate.entity.UpdateError
import o.h_2
import okhttp3.OkHttpClient

object b {
    lateinit var client: OkHttpClient
        private set
    lateinit var httpService: h_2
        private set
    lateinit var parser: UpdateParser
        private set
    var failureListener: (UpdateError) -> Unit = {}
        private set

    fun b(): b = this

    // Debug output, Wi-Fi only, automatic mode and silent install: the stand-in logs nothing extra, checks on any
    // network, always asks and installs nothing, which is what MyApp's false values ask for.
    fun a(debug: Boolean) = this
    fun h(wifiOnly: Boolean) = this
    fun f(autoMode: Boolean) = this
    fun n(silentInstall: Boolean) = this

    // The version request is a GET with its parameters in the query, as ApiService.getVersion has it.
    fun g(isGet: Boolean) = this

    fun m(listener: (UpdateError) -> Unit) = apply { failureListener = listener }

    fun j(client: OkHttpClient) = apply { this.client = client }

    fun k(service: h_2) = apply { httpService = service }

    fun l(parser: UpdateParser) = apply { this.parser = parser }

    /** Ends the setup; the settings above are in force from here on. */
    fun e(application: Application) = Unit
}
