/*
 * Backs password reset: getCode requests a reset code for a phone, and forgetPwd then sends that
 * code with the new password; both go through executeHttp to return an ApiResponse.
 */
package com.privolor.lilyclub.mvvm.repository

import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.data.bean.ApiResponse
import com.core.lib_base.network.BaseRepository
import utils.JsonUtils

class ForgetPwdRepository : BaseRepository() {
    suspend fun forgetPwd(phone:String, verifyCode:String, newPassword:String, conPassword:String): ApiResponse<String> =
        executeHttp {
            // Map keys become the JSON field names; both passwords are sent as given, with no
            // match check here.
            val map = HashMap<String, String>()
            map["phone"] = phone
            map["verifyCode"] = verifyCode
            map["newPassword"] = newPassword
            map["conPassword"] = conPassword
            NetworkApi.service.forgetPassword(NetworkApi.createRequestBody(JsonUtils.bean2Json(map)))
        }

    suspend fun getCode(phone:String): ApiResponse<String> =
        executeHttp {
            NetworkApi.service.getForgetPasswordCode(phone)
        }
}
