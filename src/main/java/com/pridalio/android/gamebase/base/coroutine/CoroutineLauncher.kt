/*
 * Starts the SDK's coroutines: each runs on its own supervised job, so one failing request does
 * not cancel the others, and an uncaught failure is logged under the request's tag.
 */
package com.pridalio.android.gamebase.base.coroutine

import com.pridalio.android.gamebase.base.log.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CoroutineLauncher {
    private val scope = CoroutineScope(SupervisorJob())

    @JvmStatic
    fun launch(tag: String, block: suspend CoroutineScope.() -> Unit): Job =
        launchOn(tag, Dispatchers.Default, block)

    @JvmStatic
    fun launchOn(tag: String, dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(dispatcher + CoroutineExceptionHandler { _, e -> Logger.e(tag, "Coroutine failed: $e") }, block = block)
}
