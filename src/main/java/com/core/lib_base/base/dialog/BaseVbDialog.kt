/*
 * Builds a dialog fragment's view from the binding class named by its type argument, then hands
 * control to initView once the view exists.
 */
package com.core.lib_base.base.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding
import com.core.lib_base.base.inflateBinding

/**
 * Dialog fragment base: shows the binding of the type argument and then runs initView.
 */
abstract class BaseVbDialog<VB : ViewBinding> : DialogFragment() {

    private var viewBinding: VB? = null

    /**
     * Throws NullPointerException when called before onCreateView.
     */
    fun getBinding(): VB = viewBinding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding: VB = inflateBinding(inflater)
        viewBinding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so getBinding is ready here.
        initView()
    }

    abstract fun initView()
}
