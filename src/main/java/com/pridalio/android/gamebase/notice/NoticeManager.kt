/*
 * Shows the launching notice as a dialog and calls back when the user has closed it.
 */
package com.pridalio.android.gamebase.notice

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.pridalio.android.gamebase.base.R
import com.pridalio.android.gamebase.launching.data.NoticeInfo

class NoticeManager {
    fun interface Callback {
        fun onClose()
    }

    fun showNotice(activity: Activity, noticeInfo: NoticeInfo, callback: Callback?) {
        AlertDialog.Builder(activity)
            .setTitle(noticeInfo.title)
            .setMessage(noticeInfo.message)
            .setPositiveButton(R.string.launching_popup_close, null)
            .setOnDismissListener { callback?.onClose() }
            .show()
    }

    /** The notice is a dialog; no result from another activity concerns it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
