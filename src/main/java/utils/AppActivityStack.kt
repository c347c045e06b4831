/*
 * Keeps an ordered list of created, not yet destroyed activities through lifecycle callbacks, with
 * every access under the list's lock. Other code uses it to find the top screen, close everything
 * or jump back to a screen. init must run before anything is tracked.
 */
package utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

/**
 * Tracks the app's live activities, oldest first; init(app) registers the tracking.
 */
class AppActivityStack private constructor() : Application.ActivityLifecycleCallbacks {

    private val activities = mutableListOf<Activity>()

    fun init(application: Application) {
        // Unregistering first means a repeated init does not register twice; the list is emptied
        // either way.
        synchronized(activities) { activities.clear() }
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * The most recently created live activity; throws when there is none.
     */
    fun topActivity(): Activity = synchronized(activities) { activities.last() }

    fun finishAll() {
        // The copy is taken under the lock and the activities are finished outside it. Each finish
        // later removes its activity from the list through onActivityDestroyed.
        synchronized(activities) { activities.toList() }.forEach { it.finish() }
    }

    /**
     * Brings a screen to the front: a live instance is shown with the screens above it closed,
     * otherwise a new one starts.
     */
    fun openActivity(cls: Class<out Activity>) {
        val top = topActivity()
        // Together these flags hand an existing instance the intent through onNewIntent instead of
        // recreating it.
        top.startActivity(Intent(top, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Appended on creation, so the last element is the newest.
        synchronized(activities) { activities.add(activity) }
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(activities) { activities.remove(activity) }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        private val instance = AppActivityStack()

        @JvmStatic
        fun getInstance(): AppActivityStack = instance
    }
}
