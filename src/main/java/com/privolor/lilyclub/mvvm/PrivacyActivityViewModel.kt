/*
 * BaseViewModel subclass that adds no fields or methods.
 */
package com.privolor.lilyclub.mvvm

import com.core.lib_base.base.viewmodel.BaseViewModel

class PrivacyActivityViewModel : BaseViewModel() {


}
