/*
 * A modal spinner shown over the caller's activity while an auth request runs.
 */
package com.pridalio.android.gamebase.ui

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

class LoadingIndicator {
    private var dialog: Dialog? = null

    fun show(activity: Activity?) {
        // A null or finishing activity gets no spinner.
        if (activity == null || activity.isFinishing) {
            return
        }
        activity.runOnUiThread {
            // An earlier spinner is dismissed first, so only the newest stays referenced.
            dialog?.dismiss()
            dialog = Dialog(activity).apply {
                setContentView(ProgressBar(activity))
                // The back key cannot remove the spinner; only dismiss does.
                setCancelable(false)
                show()
            }
        }
    }

    fun dismiss() {
        val shown = dialog ?: return
        dialog = null
        shown.dismiss()
    }
}
