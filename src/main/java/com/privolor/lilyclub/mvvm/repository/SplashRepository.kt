/*
 * Performs a login by serializing the given token and access token, plus a fixed type value, into
 * a JSON body. It posts that body to the service's login endpoint and returns the LoginData
 * response.
 */
package com.privolor.lilyclub.mvvm.repository

import com.privolor.lilyclub.bean.LoginData
import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.data.bean.ApiResponse
import com.core.lib_base.network.BaseRepository
import utils.JsonUtils

class SplashRepository : BaseRepository() {

    suspend fun quickLogin(token: String, accessToken: String): ApiResponse<LoginData> {
        return request {
            val hashMap = HashMap<String, String>()
            hashMap["token"] = token
            hashMap["accessToken"] = accessToken
            hashMap["type"] = "3"// 登录类型
            val json = JsonUtils.bean2Json(hashMap)
            val body = NetworkApi.createRequestBody(json)
            NetworkApi.service.login(body)
        }
    }
}
