/*
 * Wraps server calls so a caller gets either a successful ApiResponse or an AppException. apiCall
 * and request take the same path under other names.
 */
package com.core.lib_base.network

import com.core.lib_base.data.bean.ApiResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository base: runs a Retrofit call off the main thread and turns a failed status or a
 * transport error into an AppException.
 */
open class BaseRepository {

    suspend fun <T> executeHttp(block: suspend () -> ApiResponse<T>): ApiResponse<T> =
        withContext(Dispatchers.IO) {
            val response = try {
                block()
            } catch (e: CancellationException) {
                // Cancellation passes through unwrapped.
                throw e
            } catch (e: Throwable) {
                throw AppException(-1, e.message ?: e.toString())
            }
            // Checked outside the try so a status failure keeps its code: status 401 with no msg
            // gives AppException(401, ""), not -1.
            if (response.status != ApiResponse.SUCCESS) {
                throw AppException(response.status, response.msg ?: "")
            }
            response
        }

    suspend fun <T> apiCall(block: suspend () -> ApiResponse<T>): ApiResponse<T> = executeHttp(block)

    suspend fun <T> request(block: suspend () -> ApiResponse<T>): ApiResponse<T> = executeHttp(block)
}
