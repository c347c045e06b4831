// Stand-in for the HTTP library's setup entry (MyApp.initLibraries): its start and its request log tag.
package l1

import android.app.Application

object c {
    internal var logTag: String? = null
        private set

    /** The stand-in needs nothing from the application to start. */
    fun d(application: Application) = Unit

    /** Logs each request and its reply code under this tag. */
    fun c(tag: String) {
        logTag = tag
    }
}
