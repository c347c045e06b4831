/*
 * Forwards to android.util.Log at info, debug or error level; log and debug both write at debug
 * level.
 */
package utils

import android.util.Log

/**
 * The app's log output, one tag and message per line.
 */
object Logger {
    fun log(tag: String, msg: String?) = d(tag, msg)

    fun info(tag: String, msg: String?) = i(tag, msg)

    fun debug(tag: String, msg: String?) = d(tag, msg)

    fun i(tag: String, msg: String?) {
        // Kotlin's toString on a null message yields the text "null", so Log never receives null.
        Log.i(tag, msg.toString())
    }

    fun d(tag: String, msg: String?) {
        Log.d(tag, msg.toString())
    }

    fun e(tag: String, msg: String?) {
        Log.e(tag, msg.toString())
    }
}
