/*
 * Declares a view model that adds no members to BaseViewModel.
 */
package com.privolor.lilyclub.mvvm

import com.core.lib_base.base.viewmodel.BaseViewModel

class HomeWebActivityViewModel : BaseViewModel()
