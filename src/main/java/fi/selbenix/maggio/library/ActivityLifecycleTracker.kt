/*
 * Counts living instances of one activity class by registering itself for lifecycle callbacks when
 * constructed; isInstance also matches subclasses. Each creation adds one and each destruction
 * removes one.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks whether an activity of [activityClass] is alive (created and not yet destroyed).
 */
class ActivityLifecycleTracker(
    private val activityClass: Class<out Activity>,
    application: Application,
) : Application.ActivityLifecycleCallbacks {
    private var liveActivities = 0

    /**
     * Two instances created and one destroyed leave 1, so this stays true.
     */
    val isActive: Boolean get() = liveActivities > 0

    init {
        // Activities created before this registration aren't counted.
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activityClass.isInstance(activity)) liveActivities++
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activityClass.isInstance(activity)) liveActivities--
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
