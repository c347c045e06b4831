/*
 * Fetches one story's details by id; executeHttp turns the service's StoryData result into an
 * ApiResponse.
 */
package com.privolor.lilyclub.mvvm.repository

import com.privolor.lilyclub.bean.StoryData
import com.privolor.lilyclub.http.NetworkApi
import com.core.lib_base.data.bean.ApiResponse
import com.core.lib_base.network.BaseRepository

class HomeContentRepository : BaseRepository() {
    suspend fun getStoryDetail(storyId:String): ApiResponse<StoryData> =
        executeHttp {
            NetworkApi.service.getStoryInfo(storyId)
        }
}
