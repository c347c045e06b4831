/*
 * Minimal stream type: collect suspends while values are pushed to the given collector.
 */
package flow

interface Flow<T> {
    suspend fun collect(collector: FlowCollector<T>)
}
