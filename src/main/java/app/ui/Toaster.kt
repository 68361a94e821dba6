/*
 * Shows short messages to the user as toasts, on the main thread, with the SDK's application
 * context.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.config.NngSdkConfig

object Toaster {
    fun show(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(NngSdkConfig.context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
