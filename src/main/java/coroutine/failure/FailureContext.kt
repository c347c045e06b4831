/*
 * Coroutine context element that carries a Throwable in cause and is found through its companion
 * Key.
 */
package coroutine.failure

import kotlin.coroutines.CoroutineContext

class FailureContext(@JvmField val cause: Throwable): CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<FailureContext>

    override val key: CoroutineContext.Key<*> = Key
}
