package com.commonlib.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * An AsyncTask-like task on coroutines: doInBackground runs on Dispatchers.IO and the values given
 * to publishProgress reach onProgressUpdate on the main thread. Unlike AsyncTask, one task can be
 * executed again once its run has ended; execute() while a run is still going is ignored, so runs
 * never overlap.
 */
abstract class CustomAsyncTask<Params, Progress, Result> {
    private val scope = MainScope()
    private var job: Job? = null

    fun execute(vararg params: Params) {
        if (job?.isActive == true) {
            return
        }
        job = scope.launch(Dispatchers.IO) {
            doInBackground(*params)
        }
    }

    /**
     * Called from doInBackground; returns at once, and onProgressUpdate runs later on the main
     * thread.
     */
    fun publishProgress(vararg values: Progress) {
        scope.launch {
            onProgressUpdate(*values)
        }
    }

    abstract fun doInBackground(vararg params: Params): Result

    open fun onProgressUpdate(vararg values: Progress) {}
}
