/*
 * Builds the JSON body for the story upload endpoint and picks its fields by type. The EXAM type
 * sends the paper and the chosen option. Every other type sends the language, the offset and the
 * finish flag.
 */
package com.privolor.lilyclub.mvvm.repository

import android.text.TextUtils
import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.network.BaseRepository
import utils.JsonUtils

class AnswerRepository : BaseRepository() {

    suspend fun answer(
        storyId: String,
        type: String,
        paperId: String,
        option: String,
        lang:String,
        offset:String,
        finish:Boolean
    ) = apiCall {
        val param = HashMap<String, Any>()
        // TextUtils.equals is an exact, case-sensitive match, so a value such as "exam" goes to
        // the listening branch.
        if (TextUtils.equals(type, "EXAM")) {//答题
            param["storyId"] = storyId
            param["type"] = type
            param["paperId"] = paperId
            param["option"] = option
        } else {//听故事
            param["storyId"] = storyId
            param["type"] = type
            param["lang"] = lang
            param["offset"] = offset
            param["finish"] = finish
        }
        val json = JsonUtils.bean2Json(param)
        val requestBody = NetworkApi.createRequestBody(json)
        NetworkApi.service.uploadStory(requestBody);
    }
}
