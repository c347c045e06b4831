/*
 * Wraps a status flag and any payload, serialized to JSON through JsonUtils.bean2Json.
 */
package com.privolor.lilyclub.bean

import results.TypeAnnotation
import utils.JsonUtils

@TypeAnnotation
data class JsCallBackBean(val status: Boolean, val data: Any?){
    fun toJson(): String{
        return JsonUtils.bean2Json(this)
    }

}
