/*
 * A runtime permission request in flight: its request code and the permissions asked for.
 * Registry holds the requests PermissionFragment routes results for, by request code.
 */
package app.util

import android.util.SparseArray

class PermissionRequest(val requestCode: Int, val permissions: Array<String>) {

    object Registry {
        val requests = SparseArray<PermissionRequest>()
    }
}
