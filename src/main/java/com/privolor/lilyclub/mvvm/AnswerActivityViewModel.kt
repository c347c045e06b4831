/*
 * Gives a screen answer submission and story-detail loading. Each method starts a coroutine
 * request through a repository and returns a one-shot SingleLiveEvent that receives the response
 * data. Answer failures go to answerError, while getStoryDetail passes no error callback.
 */
package com.privolor.lilyclub.mvvm

import androidx.lifecycle.LiveData
import com.privolor.lilyclub.bean.StoryData
import com.privolor.lilyclub.mvvm.repository.AnswerRepository
import com.privolor.lilyclub.mvvm.repository.HomeContentRepository
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.network.AppException
import com.core.lib_base.utils.SingleLiveEvent

class AnswerActivityViewModel: BaseViewModel() {

    private var answerRepository = AnswerRepository()
    private var homeContentRepository = HomeContentRepository()

    private var answerResult = SingleLiveEvent<String>()
    private var storyDetailResult = SingleLiveEvent<StoryData>()
    /**
     * Receives the exception when an answer request fails, so observe it alongside the returned
     * LiveData.
     */
    val answerError = SingleLiveEvent<AppException>()

    fun answer(storyId: String, type: String, paperId: String, option: String, lang: String, offset: String, finish: Boolean): LiveData<String> {
        launchRequest(true, { answerError.value = it }) {
            val response = answerRepository.answer(storyId, type, paperId, option, lang, offset, finish)
            answerResult.value = response.data
        }
        // The same event object is returned on each call, so one observer sees the results of
        // every submission.
        return answerResult
    }

    fun getStoryDetail(storyId: String): LiveData<StoryData> {
        launch {
            val response = homeContentRepository.getStoryDetail(storyId)
            storyDetailResult.value = response.data
        }
        return storyDetailResult
    }

}
