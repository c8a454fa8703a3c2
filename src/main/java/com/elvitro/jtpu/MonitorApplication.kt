package com.elvitro.jtpu

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Follows the activities' lifecycle: when the app comes back from the background to the front,
 * appBackgroundToFront is called unless onFrontIgnore says to skip that activity.
 */
abstract class MonitorApplication : Application(), Application.ActivityLifecycleCallbacks {
    // Activities started and not yet stopped; zero means the app is in the background.
    private var startedCount = 0
    private var inBackground = false

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
    }

    abstract fun appBackgroundToFront(activity: Activity?)

    abstract fun onFrontIgnore(activity: Activity?): Boolean

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (inBackground) {
            inBackground = false
            if (!onFrontIgnore(activity)) {
                appBackgroundToFront(activity)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0) {
            inBackground = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
