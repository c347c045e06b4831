package coroutines.start

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.unboxState
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Starts this coroutine with the specified receiver and completion.
 * The [completion] continuation is invoked when coroutine completes with result or exception.
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>): Unit =
    probeCoroutineCreated(completion).let { actualCompletion ->
        // startDirect without intercepted
        val result = try {
            val context = completion.context
            // Thread-local context elements apply while the block runs synchronously, and they are
            // restored even if it throws.
            val oldValue = updateThreadContext(context, null)
            try {
                @Suppress("UNCHECKED_CAST")
                (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A synchronous throw fails the coroutine instead of reaching the caller.
            actualCompletion.resumeWith(Result.failure(e))
            return@let
        }
        // A suspended block resumes completion itself later, so resuming here would complete it
        // twice.
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            actualCompletion.resumeWith(Result.success(result as T))
        }
    }

/**
 * Runs [block] on this scope coroutine without dispatching and returns its result,
 * or [COROUTINE_SUSPENDED] while it has not completed yet.
 */
internal fun <T, R> ScopeCoroutine<in T>.undispatchedResult(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED
    else {
        val state = makeCompletingOnce(result)
        // With children still running, the caller suspends and gets the result later.
        if (state === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED
        else {
            // Failures are rethrown to the caller here.
            if (state is CompletedExceptionally) throw state.cause
            state.unboxState()
        }
    }
}
