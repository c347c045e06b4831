/*
 * Requests a verification code and logs in, each through LoginRepository inside launch. Each
 * response's data is posted to its own SingleLiveEvent, which is exposed as LiveData. The two
 * results stay separate, so observers of one are not fed the other.
 */
package com.privolor.lilyclub.mvvm

import androidx.lifecycle.LiveData
import com.privolor.lilyclub.bean.LoginData
import com.privolor.lilyclub.mvvm.repository.LoginRepository
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent

class LoginActivityViewModel : BaseViewModel() {

    private val loginData = SingleLiveEvent<LoginData>()
    private val mRepository = LoginRepository()
    private val verifyCode = SingleLiveEvent<String>()

    /**
     * The phone number and captcha go to the repository together, and the returned string lands in
     * the verifyCode field.
     */
    fun getVerifyCode(phone: String, captcha: String): LiveData<String> {
        launch {
            val dataBaseResponse = mRepository.getVerifyCode(phone, captcha)
            verifyCode.apply {
                value = dataBaseResponse.data
            }
        }
        return verifyCode
    }

    /**
     * The verifyCode parameter shadows the field of the same name. This block writes only
     * loginData, and type is passed to the repository unchanged.
     */
    fun login(phone: String, password: String, verifyCode: String, type: String): LiveData<LoginData> {
        launch {
            val dataBaseResponse = mRepository.login(phone, password, verifyCode, type)
            loginData.apply {
                value = dataBaseResponse.data
            }
        }
        return loginData
    }
}
