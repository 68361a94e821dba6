/*
 * Tells a banned member why and until when, and lets the caller go on once the member closes it.
 */
package com.pridalio.android.gamebase.auth.ban

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.pridalio.android.gamebase.auth.data.BanInfo

class BanDialog {
    fun show(activity: Activity?, banInfo: BanInfo, onDismiss: () -> Unit) {
        if (activity == null || activity.isFinishing) {
            onDismiss()
            return
        }
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setMessage(banInfo.message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { onDismiss() }
                .show()
        }
    }

    /**
     * The dialog starts no activity, so there is no result to take.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
