/*
 * Wraps the block in a SafeFlow, which runs it again on every collect call.
 */
package flow

internal fun <T> buildFlow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = SafeFlow(block)
