/*
 * A reply without status keeps the default 0, which is not SUCCESS, so BaseRepository treats it as
 * a failure.
 */
package com.core.lib_base.data.bean

/**
 * The server's reply: status (SUCCESS when the call worked), msg and the data of the call.
 */
class ApiResponse<T>(
    val status: Int = 0,
    val msg: String? = null,
    val data: T? = null
) {
    companion object {
        const val SUCCESS = 200
    }
}
