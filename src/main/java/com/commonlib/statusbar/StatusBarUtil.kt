package com.commonlib.statusbar

import android.content.Context

object StatusBarUtil {
    /**
     * The status bar height in pixels from the system dimension, or 0 where there is none.
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}
