/*
 * Receives flow values through emit. Being contravariant in T, a collector of a supertype is
 * accepted.
 */
package flow

interface FlowCollector<in T> {
    suspend fun emit(value: T)
}
