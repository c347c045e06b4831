/*
 * View model that holds PersonalData in a private MutableLiveData field.
 */
package com.privolor.lilyclub.mvvm

import androidx.lifecycle.MutableLiveData
import com.privolor.lilyclub.bean.PersonalData
import com.core.lib_base.base.viewmodel.BaseViewModel

class AppViewModel: BaseViewModel() {
    private var personalData = MutableLiveData<PersonalData>()
}
