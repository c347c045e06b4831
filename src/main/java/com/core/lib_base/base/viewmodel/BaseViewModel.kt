/*
 * Runs coroutine requests in the view model's scope and turns any failure into an AppException.
 * The exception goes to a callback and, optionally, to the screen's one-shot error and completion
 * events.
 */
package com.core.lib_base.base.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.core.lib_base.network.AppException
import com.core.lib_base.utils.SingleLiveEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import utils.ToastUtils

/**
 * View model base: runs requests in the view model's scope and tells the screen how they end.
 */
open class BaseViewModel : ViewModel() {

    /**
     * Each failure or completion reaches one observer once and is not replayed to a screen that
     * observes later.
     */
    private val error = SingleLiveEvent<AppException>()

    private val complete = SingleLiveEvent<Unit>()

    /** The AppException of a failed request. */
    fun errorLiveData(): LiveData<AppException> = error

    /** Fires when a request ends, failed or not. */
    fun completeLiveData(): LiveData<Unit> = complete

    /**
     * Runs [block] on the main thread in the view model's scope. A failure goes to [onError] as an
     * AppException; with [showLoading] the screen's loading state also hears of it, through
     * errorLiveData and completeLiveData.
     */
    fun launchRequest(
        showLoading: Boolean,
        onError: (AppException) -> Unit,
        block: suspend CoroutineScope.() -> Unit
    ): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope, for example when the view model is cleared,
            // is not reported as an error.
            throw e
        } catch (e: Throwable) {
            // An AppException from BaseRepository keeps its server status. Anything else becomes
            // code -1 with its message: an IOException "timeout" gives AppException(-1,
            // "timeout").
            val exception = e as? AppException ?: AppException(-1, e.message ?: e.toString())
            onError(exception)
            if (showLoading) error.value = exception
        } finally {
            // Runs on success and failure alike, after the error event, so the screen can end its
            // loading state in one place.
            if (showLoading) complete.value = Unit
        }
    }

    /** A failure is shown to the user as a toast of its message. */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job =
        launchRequest(true, { ToastUtils.show(it.errorMsg) }, block)

    fun loadServiceForHttpResponse(block: suspend CoroutineScope.() -> Unit): Job = launch(block)
}
