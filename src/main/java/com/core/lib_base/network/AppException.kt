package com.core.lib_base.network

/**
 * A failed request: the server's status and message, or -1 and the cause's message for a transport error.
 */
class AppException(val errCode: Int, val errorMsg: String) : Exception(errorMsg)
