/*
 * Submits an ID card real-name check and returns the server's string result in an ApiResponse.
 */
package com.privolor.lilyclub.mvvm.repository

import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.data.bean.ApiResponse
import com.core.lib_base.network.BaseRepository
import utils.JsonUtils

class IdCardVerifyRepository : BaseRepository() {
    /**
     * 身份证实名认证
     */
    suspend fun idCardVerify(cardName:String,cardNumber:String): ApiResponse<String> =
        executeHttp {
            // Both fields go into a map that JsonUtils serializes, so the JSON keys are exactly
            // these strings.
            val map = HashMap<String, String>()
            map["cardName"] = cardName
            map["cardNumber"] = cardNumber
            NetworkApi.service.verifyIdCard(NetworkApi.createRequestBody(JsonUtils.bean2Json(map)))
        }
}
