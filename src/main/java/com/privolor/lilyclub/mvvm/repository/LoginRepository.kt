/*
 * Handles phone login: getVerifyCode requests a code for a phone and a type, and login posts
 * phone, password, code and type as JSON to get LoginData.
 */
package com.privolor.lilyclub.mvvm.repository

import com.privolor.lilyclub.bean.LoginData
import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.data.bean.ApiResponse
import com.core.lib_base.network.BaseRepository
import utils.JsonUtils

class LoginRepository : BaseRepository() {
    suspend fun getVerifyCode(phone:String,type:String): ApiResponse<String> =
        executeHttp {
            NetworkApi.service.getVerifyCode(phone, type)
        }

    suspend fun login(phone:String, password:String, verifyCode:String, type:String): ApiResponse<LoginData> =
        executeHttp {
            // All four keys are always sent, whichever login type is used, and each value passes
            // through unchanged.
            val map = HashMap<String, String>()
            map["phone"] = phone
            map["password"] = password
            map["verifyCode"] = verifyCode
            map["type"] = type
            NetworkApi.service.login(
                NetworkApi.createRequestBody(JsonUtils.bean2Json(map))
            )
        }
}
