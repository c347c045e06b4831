/*
 * Handles password reset: getCode requests a code for a phone number, and forgetPwd submits the
 * phone, the code and the new password twice. Each call launches a repository request and returns
 * its own SingleLiveEvent carrying the response data.
 */
package com.privolor.lilyclub.mvvm

import androidx.lifecycle.LiveData
import com.privolor.lilyclub.mvvm.repository.ForgetPwdRepository
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent

class ForgetPwdActivityViewModel: BaseViewModel() {

    private var codeResult = SingleLiveEvent<String>()
    private var forgetPwdResult = SingleLiveEvent<String>()

    private var forgetPwdRepository = ForgetPwdRepository()

    fun forgetPwd(phone: String, code: String, pwd: String, pwdConfirm: String): LiveData<String> {
        launch {
            val response = forgetPwdRepository.forgetPwd(phone, code, pwd, pwdConfirm)
            // pwd and pwdConfirm go to the repository unchanged, and this method does not check
            // that they match.
            forgetPwdResult.value = response.data
        }
        return forgetPwdResult
    }

    fun getCode(phone: String): LiveData<String> {
        launch {
            val response = forgetPwdRepository.getCode(phone)
            codeResult.value = response.data
        }
        return codeResult
    }

}
