/*
 * Gives every screen a view model resolved from its type argument and a fixed setup order, run
 * once in onCreate; subclasses fill in the hooks.
 */
package com.core.lib_base.base.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.core.lib_base.base.typeArgument
import com.core.lib_base.base.viewmodel.BaseViewModel

/**
 * Screen base: creates the view model of the type argument and runs the screen template in onCreate.
 */
abstract class BaseVmActivity<VM : BaseViewModel> : AppCompatActivity() {

    lateinit var mViewModel: VM

    val viewModel: VM get() = mViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the layout and hooks so they can use it; ViewModelProvider(this) returns
        // the same instance after a configuration change.
        mViewModel = ViewModelProvider(this)[typeArgument(BaseViewModel::class.java)] as VM
        setContentLayout()
        initView()
        initListeners()
        // Observers are registered before initData, so results of requests it starts are not
        // missed.
        observeViewModel()
        initData()
    }

    /** Shows the layout of [getLayoutId], when there is one. */
    protected open fun setContentLayout() {
        if (getLayoutId() != 0) setContentView(getLayoutId())
    }

    open fun getLayoutId(): Int = 0

    open fun initView() {}

    open fun initListeners() {}

    open fun initData() {}

    open fun observeViewModel() {}
}
