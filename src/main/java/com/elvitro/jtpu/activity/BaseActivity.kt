/*
 * Base for the app's activities. Each one gets a main-thread coroutine scope tied to its lifetime,
 * a coloured status bar on creation and a hidden action bar on every start.
 */
package com.elvitro.jtpu.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.elvitro.common.util.TitleBarUtil
import com.elvitro.jtpu.R

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

open class BaseActivity : AppCompatActivity(), CoroutineScope {
    // One job for the activity's lifetime, so cancel() in onDestroy reaches launched coroutines
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the job, and with it every coroutine launched from this activity.
        cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TitleBarUtil.setStatusBar(this, R.color.color232323, false)
    }

    override fun onStart() {
        super.onStart()
        supportActionBar?.hide()
    }
}
