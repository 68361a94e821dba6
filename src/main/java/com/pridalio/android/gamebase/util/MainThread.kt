/*
 * Runs work on the main thread, posted behind what is already queued there.
 */
package com.pridalio.android.gamebase.util

import android.os.Handler
import android.os.Looper

fun runOnMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
