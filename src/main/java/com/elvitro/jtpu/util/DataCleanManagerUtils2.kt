package com.elvitro.jtpu.util

import android.content.Context

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Measures and empties the app's cache folders: the internal one and, when there is one, the
 * external one.
 */
object DataCleanManagerUtils2 {

    /**
     * Total size of both cache folders as readable text, e.g. "0K" (below one kilobyte), "12KB",
     * "1.5MB".
     */
    fun getTotalCacheSize(context: Context?): String {
        if (context == null) {
            return getFormatSize(0)
        }
        return getFormatSize(cacheDirs(context).sumOf { getFolderSize(it) })
    }

    /**
     * Deletes everything inside both cache folders; the folders themselves stay.
     */
    fun clearAllCache(context: Context) {
        cacheDirs(context).forEach { dir ->
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    private fun cacheDirs(context: Context): List<File> =
        listOfNotNull(context.cacheDir, context.externalCacheDir)

    private fun getFolderSize(dir: File): Long =
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Steps up by 1024 while the value allows it and keeps at most two decimals, without
     * trailing zeros.
     */
    private fun getFormatSize(size: Long): String {
        if (size < 1024) {
            return "0K"
        }
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
            .toPlainString() + units[unit]
    }
}
