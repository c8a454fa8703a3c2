package com.commonlib.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class CommonUtil {
    companion object {
        private const val PERMISSION_REQUEST_CODE = 100

        /**
         * Returns null when every permission is granted. Otherwise asks the user for the missing
         * ones and returns them; the answer comes later, so the caller goes on without them.
         */
        fun hasPermissions(activity: Activity, vararg permissions: String): Array<String>? {
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()
            if (missing.isEmpty()) {
                return null
            }
            ActivityCompat.requestPermissions(activity, missing, PERMISSION_REQUEST_CODE)
            return missing
        }
    }
}
