/*
 * Public flow builder that passes the block to buildFlow, which creates a SafeFlow.
 */
package flow

fun <T> flow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = buildFlow(block)
