/*
 * Attaches a suppressed exception through ThrowableHelper, skipping self-suppression, which Java
 * rejects.
 */
package results

import platform.ThrowableHelper

public fun Throwable.addSuppressedSafely(exception: Throwable) {
    if (this !== exception) {
        ThrowableHelper.instance.addSuppressed(this, exception)
    }
}
