/*
 * The SDK's shared state: the activity it works on, the web container that is up (WebActivity and
 * a dialog), the main-thread handler its work is posted to and the host's callback listener.
 * The listener hears the web container start (onSdkLoaded) and go away (onSdkUnloaded).
 */
package app

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import com.navercorp.nng.android.sdk.NNGCallbackListener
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
}
