/*
 * Thin wrappers over one shared Gson instance; bean2Json and toJson make the same call.
 */
package utils

import com.google.gson.Gson

object JsonUtils {
    private val gson = Gson()

    fun bean2Json(bean: Any?): String = gson.toJson(bean)

    fun toJson(bean: Any?): String = gson.toJson(bean)

    fun <T> fromJson(json: String?, cls: Class<T>): T = gson.fromJson(json, cls)
}
