/*
 * Loads one story's detail by its string id through HomeContentRepository inside launch and stores
 * the response data in a single SingleLiveEvent.
 */
package com.privolor.lilyclub.mvvm

import androidx.lifecycle.LiveData
import com.privolor.lilyclub.bean.StoryData
import com.privolor.lilyclub.mvvm.repository.HomeContentRepository
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent

class HomeContentActivityViewModel : BaseViewModel() {

    private val mRepository = HomeContentRepository()
    private val storyData = SingleLiveEvent<StoryData>()

    /**
     * Returns the same storyData holder on each call, so a new id replaces the value observers see
     * instead of opening a new stream.
     */
    fun refreshData(storyId: String): LiveData<StoryData> {
        launch {
            val storyDetail = mRepository.getStoryDetail(storyId)
            this@HomeContentActivityViewModel.storyData.apply {
                value = storyDetail.data
            }
        }
        return storyData
    }
}
