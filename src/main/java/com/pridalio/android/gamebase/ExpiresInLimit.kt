/*
 * Bounds an Int for request fields, so 0 becomes 1 and 500 becomes 300.
 */
package com.pridalio.android.gamebase

// Limits the value to the range 1..300.
fun Int.clamp()
        = when {
    this < 1 -> 1
    this > 300 -> 300
    else -> this
}
