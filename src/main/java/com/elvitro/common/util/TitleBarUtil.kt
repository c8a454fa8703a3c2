package com.elvitro.common.util

import android.app.Activity
import android.view.View

object TitleBarUtil {
    /**
     * Colours the status bar with the colour resource; dark icons when isDarkFont, else light.
     */
    @JvmStatic
    fun setStatusBar(activity: Activity, colorRes: Int, isDarkFont: Boolean) {
        val window = activity.window
        window.statusBarColor = activity.resources.getColor(colorRes)
        val flags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = if (isDarkFont) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
