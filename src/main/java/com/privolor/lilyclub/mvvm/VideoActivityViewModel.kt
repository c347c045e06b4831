/*
 * BaseViewModel subclass that adds no state or methods.
 */
package com.privolor.lilyclub.mvvm

import com.core.lib_base.base.viewmodel.BaseViewModel

class VideoActivityViewModel : BaseViewModel() {

}
