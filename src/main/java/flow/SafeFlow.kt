package flow

import kotlinx.coroutines.flow.AbstractFlow

internal class SafeFlow<T>(
    private val block: suspend FlowCollector<T>.() -> Unit
): AbstractFlow<T>() {
    /**
     * AbstractFlow wraps the collector and enforces context preservation before this runs.
     */
    override suspend fun collectSafely(collector: FlowCollector<T>) {
        collector.block()
    }
}
