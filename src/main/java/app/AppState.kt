/*
 * The SDK's shared state: the activity it works on, the web container that is up (WebActivity and
 * a dialog), the main-thread handler its work is posted to and the host's callback listener.
 * The listener hears the web container start (onSdkLoaded) and go away (onSdkUnloaded).
 */
package app

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.config.NngSdkConfig
import com.navercorp.nng.android.sdk.NNGCallbackListener
import lounge.sdk.internal.core.feature.FeedWriteScreen
import lounge.sdk.internal.core.feature.util.screenshot.ScreenShotDetector
import java.lang.ref.WeakReference

object AppState {
    var currentActivity: Activity? = null
    var activityReference: WeakReference<Activity>? = null
    var isActivityStarted = false
        set(value) {
            if (field != value) {
                field = value
                if (value) callbackListener?.onSdkLoaded() else callbackListener?.onSdkUnloaded()
            }
        }
    var handler = Handler(Looper.getMainLooper())
    var moduleInitialized = false
    var callbackListener: NNGCallbackListener? = null
    var dialog: Dialog? = null

    /** Runs the work on the main thread, after what is already queued there. */
    fun dispatch(work: () -> Unit) {
        handler.post(work)
    }

    fun postDelayed(delayMillis: Long, work: () -> Unit) {
        handler.postDelayed(work, delayMillis)
    }

    /**
     * Closes the web container: the dialog when one is up, else the web activity; all closes both.
     */
    fun close(all: Boolean) {
        val shown = dialog
        if (shown != null) {
            shown.dismiss()
            dialog = null
            if (!all) {
                return
            }
        }
        activityReference?.get()?.finish()
    }

    /**
     * Closes the web container as close does, stops screenshot detection and marks the module not
     * initialized.
     */
    fun unload(all: Boolean) {
        close(all)
        ScreenShotDetector.observer?.let { observer ->
            NngSdkConfig.context.contentResolver.unregisterContentObserver(observer)
        }
        ScreenShotDetector.observer = null
        ScreenShotDetector.dialog?.dismiss()
        ScreenShotDetector.dialog = null
        moduleInitialized = false
    }

    fun writeFeed(activity: Activity) {
        writeFeed(activity, 0, "", "", Uri.EMPTY)
    }

    /**
     * Opens the write screen prefilled with the given text and image; board 0 means the lounge's
     * first board.
     */
    fun writeFeed(activity: Activity, boardId: Int, title: String, content: String, imageUri: Uri) {
        currentActivity = activity
        FeedWriteScreen(activity, boardId, title, content, imageUri).open()
    }
}
