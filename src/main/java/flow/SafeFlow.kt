package flow

internal class SafeFlow<T>(
    private val block: suspend FlowCollector<T>.() -> Unit
): Flow<T> {
    /**
     * Runs the block afresh for every collector, so each collect call emits all values again.
     */
    override suspend fun collect(collector: FlowCollector<T>) {
        collector.block()
    }
}
