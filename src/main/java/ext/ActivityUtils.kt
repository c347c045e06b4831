/*
 * Guards UI work against activities that are leaving or already gone.
 */
package ext

import android.app.Activity

object ActivityUtils {
    /** A finishing activity counts as gone too: it is already on its way out. */
    fun isActivityDestroyed(activity: Activity): Boolean = activity.isFinishing || activity.isDestroyed
}
