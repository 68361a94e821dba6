/*
 * Hosts permission-result and activity-result callbacks for file uploads, and mirrors its own
 * fragment lifecycle into a LifecycleRegistry so it can act as a LifecycleOwner. Permission
 * results whose request code matches a registered PermissionRequest go to FileChooser, and
 * activity results go to whatever UploadCallback was set. Each lifecycle change is also broadcast
 * to the LifecycleListener entries in callbacks.
 */
package app.ui.overlay

import app.AppState
import app.util.FileChooser
import app.util.PermissionRequest
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

class PermissionFragment : Fragment(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private var fileUploader: FileChooser.UploadCallback? = null
    /**
     * Listeners notified on each lifecycle change. The list is emptied in onDestroy, so a listener
     * has to be added again to any new instance.
     */
    var callbacks = ArrayList<LifecycleListener>()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // collect every registered permission request to see whether this result belongs to one of them
        val registeredRequests = PermissionRequest.Registry.requests
        val requests = ArrayList<PermissionRequest>()
        for (index in 0 until registeredRequests.size()) {
            requests.add(registeredRequests.valueAt(index))
        }
        // Yields the incoming requestCode only when some registered request has that code, and
        // null otherwise. For example, with registered codes 10 and 11, an incoming 11 gives 11,
        // while an incoming 12 gives null and falls through to super.
        val uploadRequestCode = requests.map { it.requestCode }
            .find { it == requestCode }?.run { requestCode }

        if (uploadRequestCode != null) {
            FileChooser.onRequestPermissionsResult(AppState.currentActivity!!, uploadRequestCode, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun setFileUploader(fileUploader: FileChooser.UploadCallback) {
        this.fileUploader = fileUploader
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        fileUploader?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Upward events (create, start, resume) move the registry before listeners run, while
        // downward ones (pause, stop, destroy) notify listeners first. So during every listener
        // call the registry is in the more active of the two states.
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_CREATE)
        callbacks.forEach { it.onCreated(this) }
    }

    override fun onDestroy() {
        super.onDestroy()
        callbacks.forEach { it.onDestroyed(this)}
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_DESTROY)

        // Cleared after the final ON_DESTROY notification, so this fragment holds no listeners
        // once it is destroyed.
        callbacks.clear()
    }

    override fun onPause() {
        super.onPause()
        callbacks.forEach { it.onPaused(this)}
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
        callbacks.forEach { it.onResumed(this)}
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
        callbacks.forEach { it.onStarted(this)}
    }

    override fun onStop() {
        super.onStop()
        callbacks.forEach { it.onStopped(this)}
        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
    }

    companion object
}
