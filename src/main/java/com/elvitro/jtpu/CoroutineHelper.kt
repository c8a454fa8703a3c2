/*
 * Runs blocking work on Dispatchers.IO from a coroutine launched in a caller-given scope, with
 * hooks before it, on its result, on failure and at the end. The companion's runCoroutine takes
 * these hooks as lambdas, while AsyncCoroutineTask has subclasses override them. Both follow the
 * same order: pre-step, background block, result or exception handler, then the final hook.
 */
package com.elvitro.jtpu

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs work on the IO dispatcher with AsyncTask-like callbacks.
 */
class CoroutineHelper {

    companion object {
        fun <T> runCoroutine(
            coroutineScope: CoroutineScope,
            preStart: () -> Unit,
            doInBackground: () -> T,
            showContent: (T) -> Unit,
            finish: () -> Unit,
            exception: ((Exception) -> Unit)? = null
        ) {
            // Callbacks run on the scope's dispatcher; only doInBackground moves to IO.
            coroutineScope.launch {
                preStart.invoke()
                try {
                    val result = execute(doInBackground)
                    // If showContent throws, that exception is also caught below and handled like
                    // a background failure.
                    showContent.invoke(result)
                } catch (e: Exception) {
                    // Without a handler the stack trace is printed; with one, only the handler
                    // runs.
                    if (exception == null) e.printStackTrace()
                    exception?.invoke(e)
                } finally {
                    finish.invoke()
                }
            }
        }

        /**
         * Suspends until block returns on the IO dispatcher and rethrows its exceptions to the
         * caller.
         */
        private suspend fun <T> execute(block: () -> T): T {
            return withContext(Dispatchers.IO) {
                block.invoke()
            }
        }
    }

    abstract class AsyncCoroutineTask<Params, Progress, Result>(private var coroutineScope: CoroutineScope) {

        /**
         * Each call launches its own coroutine in the scope, which switches to Dispatchers.Main
         * before calling onProgressUpdate.
         */
        fun publishProgress(vararg process: Progress) {
            coroutineScope.launch {
                launchUI(process)
            }
        }

        suspend fun launchUI(process: Array<out Progress>?) {
            withContext(Dispatchers.Main) {
                // A null array gives onProgressUpdate an empty list.
                onProgressUpdate(process?.asList() ?: listOf())
            }
        }

        fun execute(vararg args: Params) {
            coroutineScope.launch {
                onPreExecute()
                try {
                    val result = execute {
                        doInBackground(*args)
                    }
                    onPostExecute(result)
                } catch (e: Exception) {
                    exception(e)
                } finally {
                    finally()
                }
            }
        }

        open fun exception(e: Exception) {
            e.printStackTrace()
        }

        abstract fun onPreExecute()

        open fun onProgressUpdate(array: List<Progress>) {}

        abstract fun doInBackground(vararg args: Params): Result

        abstract fun onPostExecute(result: Result)

        open fun finally() {}

    }
}
