/*
 * Keeps the running Application reachable from static code and holds a ViewModelStore that is
 * never cleared, so view models from getAppViewModelProvider outlive every screen.
 */
package com.core.lib_base.base

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

/**
 * Application base: keeps the running instance and a store for application-scoped view models.
 */
open class BaseApp : Application() {

    private val appViewModelStore = ViewModelStore()

    /** Pages of outside libraries that the app lists; the base list is empty. */
    open val pages: List<Class<*>> = emptyList()

    override fun onCreate() {
        super.onCreate()
        // Set only here, so reading instance, application or getContext before onCreate throws
        // UninitializedPropertyAccessException.
        instance = this
    }

    /** View models got here live as long as the application. */
    fun getAppViewModelProvider(): ViewModelProvider =
        ViewModelProvider(appViewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(this))

    companion object {
        lateinit var instance: BaseApp
            private set

        val application: Application get() = instance

        fun getContext(): Context = instance
    }
}
