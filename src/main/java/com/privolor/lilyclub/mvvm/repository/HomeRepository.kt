/*
 * Reads a user's personal data and the story list, each as one service call that executeHttp turns
 * into an ApiResponse.
 */
package com.privolor.lilyclub.mvvm.repository

import com.privolor.lilyclub.bean.PersonalData
import com.privolor.lilyclub.bean.StoryData
import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.data.bean.ApiResponse
import com.core.lib_base.network.BaseRepository

class HomeRepository : BaseRepository() {
    /**
     * 获取个人数据
     */
    suspend fun getPersonal(userId:Long): ApiResponse<PersonalData> =
        executeHttp {
            // Personal data comes from the getStudySelect endpoint, which is passed the numeric
            // userId.
            NetworkApi.service.getStudySelect(userId)
        }

    /**
     * 获取故事列表
     */
    suspend fun getStoryList(): ApiResponse<List<StoryData>> =
        executeHttp {
            NetworkApi.service.getStoryList()
        }
}
