/*
 * A short message on screen.
 */
package com.pridalio.android.gamebase.base.ui

import android.content.Context
import android.widget.Toast

/**
 * Shows message in a Toast for duration, such as Toast.LENGTH_SHORT or LENGTH_LONG.
 */
object SimpleToast {
    @JvmStatic
    fun showToast(context: Context, message: String, duration: Int) {
        Toast.makeText(context, message, duration).show()
    }
}
