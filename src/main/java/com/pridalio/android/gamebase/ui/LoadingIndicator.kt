/*
 * A spinner over the activity while the SDK waits for the server; show and dismiss may be called
 * in any order and any number of times.
 */
package com.pridalio.android.gamebase.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

class LoadingIndicator {
    private var dialog: Dialog? = null

    fun show(activity: Activity?) {
        if (activity == null || activity.isFinishing || dialog != null) {
            return
        }
        dialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
