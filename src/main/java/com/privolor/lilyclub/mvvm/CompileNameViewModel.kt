/*
 * Sends a nickname change through the repository in a coroutine and reports the server's reply
 * through a returned single-event LiveData.
 */
package com.privolor.lilyclub.mvvm

import androidx.lifecycle.LiveData
import com.privolor.lilyclub.mvvm.repository.CompileNameRepository
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent

class CompileNameViewModel: BaseViewModel() {

    private var compileNameRepository = CompileNameRepository()
    private var nickResult = SingleLiveEvent<String>()

    fun updateNickInformation(id: String, cnName: String): LiveData<String> {
        launch {
            val response = compileNameRepository.changNickName(id, cnName)
            // Publishes msg, not data, so observers get the response's message text.
            nickResult.value = response.msg
        }
        return nickResult
    }
}
