/*
 * Sends a nickname change as JSON to the study update endpoint, built inside BaseRepository's
 * apiCall.
 */
package com.privolor.lilyclub.mvvm.repository

import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.network.BaseRepository
import utils.JsonUtils

class CompileNameRepository : BaseRepository() {

    suspend fun changNickName(
        uid: String,
        cnName: String,
    ) = apiCall {
        val param = HashMap<String, Any>()
        // The uid parameter is sent under the key id.
        param["id"] = uid
        param["cnName"] = cnName
        val json = JsonUtils.bean2Json(param)
        val requestBody = NetworkApi.createRequestBody(json)
        NetworkApi.service.updateStudy(requestBody);
    }

}
