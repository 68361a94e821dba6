/*
 * The dialogs of the launching flow: the launching status while the app is not in service, and
 * the notice that the app must be updated. Each calls its callback once when it closes.
 */
package com.pridalio.android.gamebase.launching.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.base.R
import com.pridalio.android.gamebase.error.data.UpdateInfo
import com.pridalio.android.gamebase.launching.data.LaunchingInfo

class LaunchingStatusPopup {
    enum class RequiredUpdatePopupType {
        UNREGISTERED_CLIENT_VERSION
    }

    fun interface Callback {
        fun onClose()
    }

    /** An ignored (in-service) status closes at once; any other status is shown until dismissed. */
    fun showLaunchingStatusPopup(activity: Activity, info: LaunchingInfo, callback: Callback) {
        val status = info.status
        if (GamebaseCore.isStatusIgnored(status.code)) {
            callback.onClose()
            return
        }
        show(activity, activity.getString(R.string.launching_status_title), status.message, callback)
    }

    fun showRequiredUpdatePopup(
        activity: Activity,
        updateInfo: UpdateInfo,
        type: RequiredUpdatePopupType,
        callback: Callback
    ) {
        show(activity, activity.getString(R.string.launching_update_required_title), updateInfo.message, callback)
    }

    /** The dialogs close by themselves; no result from another activity concerns them. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    private fun show(activity: Activity, title: String, message: String?, callback: Callback) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.launching_popup_close, null)
            .setOnDismissListener { callback.onClose() }
            .show()
    }
}
