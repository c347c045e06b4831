/*
 * Holds a private LoginData event and a SplashRepository on top of BaseViewModel, with no public
 * methods.
 */
package com.privolor.lilyclub.mvvm

import com.privolor.lilyclub.bean.LoginData
import com.privolor.lilyclub.mvvm.repository.SplashRepository
import com.core.lib_base.base.viewmodel.BaseViewModel
import com.core.lib_base.utils.SingleLiveEvent

class SplashActivityViewModel : BaseViewModel() {

    //返回的是登录对象
    private val loginData = SingleLiveEvent<LoginData>()

    //获取仓库的对象
    private val splashRepository = SplashRepository()

}
