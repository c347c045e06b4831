/*
 * Forwards to Throwable.addSuppressed through one shared instance.
 */
package platform

class ThrowableHelper {
    fun addSuppressed(cause: Throwable, exception: Throwable) = cause.addSuppressed(exception)

    companion object {
        val instance = ThrowableHelper()
    }
}
