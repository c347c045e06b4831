package ext

import android.app.Activity

object ActivityUtils {
    fun isActivityDestroyed(activity: Activity): Boolean = activity.isDestroyed
}
