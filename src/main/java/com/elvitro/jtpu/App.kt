/*
 * Stores the running application in a static field when created and lazily opens a private
 * preferences file; the foreground-return hook does nothing.
 */
package com.elvitro.jtpu

import android.app.Activity
import android.app.Application
import android.content.Context

class App : MonitorApplication() {
    companion object {
        /**
         * Stays null until onCreate runs.
         */
        var app: Application? = null
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    override fun appBackgroundToFront(activity: Activity?) {

    }

    override fun onFrontIgnore(activity: Activity?): Boolean {
        return false
    }

    /**
     * Opened on first access, then reused.
     */
    val sh by lazy {
        getSharedPreferences("app_config", Context.MODE_PRIVATE)
    }
}
