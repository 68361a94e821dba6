/*
 * Checks and requests runtime permissions (granted at install before Android 6). A request the
 * app has not yet been granted goes through PermissionRequestActivity, which asks the user and
 * reports back once.
 */
package com.pridalio.android.gamebase.base.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Checks runtime permissions and, when some are missing, asks for them through
 * PermissionRequestActivity. Each request gets an id from a counter, and its callback waits under
 * that id in a concurrent map. onResult removes the callback before calling it, so each callback
 * hears at most one answer. Before Android 6 every permission counts as granted.
 */
object PermissionHelper {
    private const val DOMAIN = "com.pridalio.android.gamebase.base.permission.PermissionHelper"
    internal const val EXTRA_PERMISSIONS = "permissions"
    internal const val EXTRA_REQUEST_ID = "requestId"

    private val nextRequestId = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, PermissionCallback>()

    interface PermissionCallback {
        fun onPermissionGranted()

        fun onPermissionDenied(e: GamebaseException?)
    }

    /**
     * True only when every listed permission is granted; an empty list is always true.
     */
    @JvmStatic
    fun checkPermissions(context: Context, permissions: List<String>): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun requestPermissions(context: Context, permissions: List<String>, callback: PermissionCallback) {
        if (checkPermissions(context, permissions)) {
            callback.onPermissionGranted()
            return
        }
        // Ids start at 1, so the activity's fallback id of 0 matches no pending request.
        val requestId = nextRequestId.incrementAndGet()
        pending[requestId] = callback
        // NEW_TASK lets a context that is not an activity start the screen.
        context.startActivity(
            Intent(context, PermissionRequestActivity::class.java)
                .putExtra(EXTRA_PERMISSIONS, permissions.toTypedArray())
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    internal fun onResult(requestId: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An unknown id, or one already answered, is ignored.
        val callback = pending.remove(requestId) ?: return
        // A missing grant result counts as denied: permissions [A, B] with grants [GRANTED] gives
        // denied = [B].
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        // An empty permissions array is reported as denied, with an empty list in the message.
        if (permissions.isNotEmpty() && denied.isEmpty()) {
            callback.onPermissionGranted()
        } else {
            callback.onPermissionDenied(GamebaseError.newErrorWithAppendMessage(DOMAIN, 5, "Request '${denied.joinToString()}' DENIED!"))
        }
    }
}
