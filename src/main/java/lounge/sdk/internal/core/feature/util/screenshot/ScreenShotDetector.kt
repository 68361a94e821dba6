/*
 * Watches the media store: while enabled, when a new image whose name or folder says it is a
 * screenshot appears, a dialog offers to post it to the lounge (the write screen opens with it).
 * One observer and one dialog are shared by all detectors; NNGLink's lifecycle tracker starts the
 * detector in the foreground and unregisters the observer in the background.
 */
package lounge.sdk.internal.core.feature.util.screenshot

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import app.AppState
import com.navercorp.nng.android.sdk.R
import lounge.sdk.internal.core.common.env.debug.log.SdkLogger

class ScreenShotDetector(private val activity: Activity) {
    val context: Context
        get() = activity

    fun start() {
        if (observer != null) {
            return
        }
        val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                if (enabled && uri != null && isScreenshot(uri)) {
                    onScreenshot(uri)
                }
            }
        }
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver)
        observer = contentObserver
        logger.log("screenshot detector start")
    }

    private fun isScreenshot(uri: Uri): Boolean {
        // The folder is RELATIVE_PATH from API 29, part of the file path (DATA) before.
        val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.RELATIVE_PATH else MediaStore.Images.Media.DATA
        val columns = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, folder)
        context.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val text = (0 until cursor.columnCount).joinToString("/") { cursor.getString(it) ?: "" }
                if (text.contains("screenshot", ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    private fun onScreenshot(uri: Uri) {
        logger.log("screenshot detected")
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setMessage(R.string.nng_screenshot_message)
            .setPositiveButton(R.string.nng_screenshot_post) { _, _ ->
                AppState.writeFeed(activity, 0, "", "", uri)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .apply { show() }
    }

    companion object {
        var enabled = false
        var dialog: Dialog? = null
        val logger = SdkLogger.create("ScreenShotDetector")
        var observer: ContentObserver? = null
    }
}
