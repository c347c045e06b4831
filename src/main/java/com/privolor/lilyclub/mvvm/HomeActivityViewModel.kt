/*
 * Fetches the story list and one person's profile through HomeRepository inside launch blocks.
 * Each response's data is written into its own SingleLiveEvent field, and that field is handed
 * back as read-only LiveData. Both methods return the same field instance on every call, so
 * repeated refreshes feed the observers already attached.
 */
package com.privolor.lilyclub.mvvm

import androidx.lifecycle.LiveData
import com.privolor.lilyclub.bean.PersonalData
import com.privolor.lilyclub.bean.StoryData
import com.privolor.lilyclub.mvvm.repository.HomeRepository
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent

class HomeActivityViewModel : BaseViewModel() {

    private val mRepository = HomeRepository()
    private val storyList = SingleLiveEvent<List<StoryData>>()
    private val personalData = SingleLiveEvent<PersonalData>()

    fun refreshData(): LiveData<List<StoryData>> {
        launch {
            val response = mRepository.getStoryList()
            storyList.apply {
                value = response.data
            }
        }
        return storyList
    }

    fun refreshInformation(id: Long): LiveData<PersonalData> {
        launch {
            val personal = mRepository.getPersonal(id)
            this@HomeActivityViewModel.personalData.apply {
                value = personal.data
            }
        }
        return personalData
    }
}
