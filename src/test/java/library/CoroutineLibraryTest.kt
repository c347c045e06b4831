/*
 * Checks the coroutine helpers the program ships: a cold flow builder, cancellable and
 * undispatched starts, undispatchedResult on a scope coroutine, and failure results with
 * suppression. recorder appends every Result it is resumed with. The list's length therefore shows
 * how many times a coroutine completed, and its content shows how. Tests that need to suspend run
 * inside runBlocking. The start-function tests call those functions directly and see completion on
 * the calling thread.
 */
package library

import coroutine.failure.FailureContext
import coroutines.start.startCoroutineCancellable
import coroutines.start.startCoroutineUndispatched
import coroutines.start.undispatchedResult
import flow.FlowCollector
import flow.flow
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import results.addSuppressedSafely
import results.failure
import results.throwOnFailure
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CoroutineLibraryTest {

    /**
     * Each resume appends its Result, so a second completion would show up as a second entry.
     */
    private fun <T> recorder(context: CoroutineContext, into: MutableList<Result<T>>) =
        Continuation<T>(context) { into.add(it) }

    @Test
    fun flowIsColdAndRunsItsBlockOnEveryCollect() = runBlocking {
        var runs = 0
        val numbers = flow { runs++; emit(1); emit(2) }
        // Building the flow runs nothing. Its block runs only when the flow is collected.
        assertEquals(0, runs)
        val seen = mutableListOf<Int>()
        val collector = object : FlowCollector<Int> {
            override suspend fun emit(value: Int) { seen.add(value) }
        }
        numbers.collect(collector)
        numbers.collect(collector)
        assertEquals(listOf(1, 2, 1, 2), seen)
        // Each collect ran the block again, emitting 1 and 2 once more.
        assertEquals(2, runs)
    }

    @Test
    fun startErrorsReachTheCompletionNotTheCaller() {
        val rejecting = object : CoroutineDispatcher() {
            // Every dispatch throws, so the start can never be handed on.
            override fun dispatch(context: CoroutineContext, block: Runnable) = throw IllegalStateException("rejected")
        }
        val block: suspend Unit.() -> Int = { 1 }
        val failed = mutableListOf<Result<Int>>()
        block.startCoroutineCancellable(Unit, recorder(rejecting, failed))
        // The dispatch error reaches the completion once, as a failed Result, and is not thrown to
        // the caller.
        assertTrue(failed.single().exceptionOrNull() is IllegalStateException)

        val done = mutableListOf<Result<Int>>()
        block.startCoroutineCancellable(Unit, recorder(Dispatchers.Unconfined, done))
        // Unconfined runs the block in place, so the result is recorded before the call returns.
        assertEquals(listOf(Result.success(1)), done)
    }

    @Test
    fun undispatchedStartRunsInPlaceAndCompletesOnce() {
        val thrown = mutableListOf<Result<Int>>()
        val throwing: suspend Unit.() -> Int = { throw IOException("disk") }
        throwing.startCoroutineUndispatched(Unit, recorder(EmptyCoroutineContext, thrown))
        // The IOException is caught and delivered to the completion as a failure, not rethrown.
        assertTrue(thrown.single().exceptionOrNull() is IOException)

        var pending: Continuation<Unit>? = null
        val suspending: suspend Unit.() -> Int = { suspendCoroutine<Unit> { pending = it }; 7 }
        val results = mutableListOf<Result<Int>>()
        suspending.startCoroutineUndispatched(Unit, recorder(EmptyCoroutineContext, results))
        // The block ran on this thread up to suspendCoroutine and stopped there, so nothing has
        // completed yet.
        assertTrue(results.isEmpty())
        pending!!.resume(Unit)
        // Resuming finishes the block, and 7 is recorded exactly once.
        assertEquals(listOf(Result.success(7)), results)
    }

    @Test
    fun undispatchedResultWaitsForChildrenAndRethrowsFailures() = runBlocking {
        var childDone = false
        val value = suspendCoroutineUninterceptedOrReturn<Int> { uCont ->
            val scope = ScopeCoroutine(uCont.context, uCont)
            // The block returns 5 before its child runs, since the child yields first. The value
            // is delivered only after the child finishes, so childDone is true by then.
            // suspendCoroutineUninterceptedOrReturn accepts either a direct value or a suspension.
            scope.undispatchedResult<Int, CoroutineScope>(scope) {
                launch { yield(); childDone = true }
                5
            }
        }
        assertEquals(5, value)
        assertTrue(childDone)

        val error = IOException("failed")
        val caught = runCatching {
            suspendCoroutineUninterceptedOrReturn<Int> { uCont ->
                ScopeCoroutine(uCont.context, uCont).undispatchedResult<Int, Unit>(Unit) { throw error }
            }
        }.exceptionOrNull()
        // The same exception instance comes back, not a wrapper around it.
        assertSame(error, caught)
    }

    @Test
    fun failureResultsAndSuppressionFollowTheirRules() {
        val error = IOException("boom")
        assertSame(error, runCatching { throwOnFailure(failure(error)) }.exceptionOrNull())
        // null and ordinary values are not failures, so they pass without throwing.
        throwOnFailure(null)
        throwOnFailure("value")

        val cause = IllegalStateException("cause")
        // Adding a throwable to its own suppressed list is skipped, so only error is kept.
        cause.addSuppressedSafely(cause)
        cause.addSuppressedSafely(error)
        assertEquals(listOf<Throwable>(error), cause.suppressed.toList())

        val context = EmptyCoroutineContext + FailureContext(cause) + FailureContext(error)
        // FailureContext elements share one key, so the right-hand element replaces the left one.
        assertSame(error, context[FailureContext]?.cause)
    }
}
