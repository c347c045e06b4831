/*
 * Replaces the layout-id step with an inflated view binding, so getLayoutId is ignored here;
 * binding and viewBinding return the same object, ready from initView on.
 */
package com.core.lib_base.base.activity

import androidx.viewbinding.ViewBinding
import com.core.lib_base.base.inflateBinding
import com.core.lib_base.base.viewmodel.BaseViewModel

/**
 * Screen base with a view binding: the binding of the type argument is inflated and shown.
 */
abstract class BaseVmVbActivity<VM : BaseViewModel, VB : ViewBinding> : BaseVmActivity<VM>() {

    lateinit var mViewBind: VB

    val binding: VB get() = mViewBind

    val viewBinding: VB get() = mViewBind

    override fun setContentLayout() {
        mViewBind = inflateBinding(layoutInflater)
        setContentView(mViewBind.root)
    }
}
