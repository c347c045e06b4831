// Stand-in for the update library's UpdateError: a failed update check, with its code and message.
package com.xuexiang.xupdate.entity

class UpdateError(val code: Int, message: String) : Throwable(message) {

    override fun toString() = "UpdateError{code=$code, message=$message}"

    companion object {
        /** The version request failed, or its reply could not be read. */
        const val CHECK_FAILED = 2000
    }
}
