/*
 * Sends a name and card number to IdCardVerifyRepository inside launch and publishes the
 * response's string data through one SingleLiveEvent.
 */
package com.privolor.lilyclub.mvvm

import androidx.lifecycle.LiveData
import com.privolor.lilyclub.mvvm.repository.IdCardVerifyRepository
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent

class IdCardVerifyActivityViewModel : BaseViewModel() {

    private val mRepository = IdCardVerifyRepository()
    private val verifyResult = SingleLiveEvent<String>()

    /**
     * Every call returns the same verifyResult holder, so each verification overwrites the
     * previous result.
     */
    fun idCardVerify(cardName: String, cardNumber: String): LiveData<String> {
        launch {
            val dataBaseResponse = mRepository.idCardVerify(cardName, cardNumber)
            verifyResult.apply {
                value = dataBaseResponse.data
            }
        }
        return verifyResult
    }
}
