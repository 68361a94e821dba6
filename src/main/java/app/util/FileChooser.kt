/*
 * Lets a web page pick a file: show asks for the read permission through a headless
 * PermissionFragment when it is not granted, then opens the system picker from that fragment; the
 * picked Uri (or null when refused or cancelled) goes back to the page's callback.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import app.ui.overlay.LifecycleListener
import app.ui.overlay.PermissionFragment

object FileChooser {
    const val REQUEST_CODE = 0x4e47
    private const val FRAGMENT_TAG = "nng_permission_fragment"
    private var pending: ValueCallback<Array<Uri>>? = null
    private var type = "*/*"

    interface UploadCallback {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    fun show(activity: Activity, callback: ValueCallback<Array<Uri>>, acceptTypes: Array<String>?) {
        pending?.onReceiveValue(null)
        pending = callback
        type = acceptTypes?.firstOrNull { it.isNotEmpty() } ?: "*/*"
        val fragment = permissionFragment(activity)
        val permission = readPermission()
        // Before API 23 permissions are granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            openChooser(fragment)
        } else {
            PermissionRequest.Registry.requests.put(REQUEST_CODE, PermissionRequest(REQUEST_CODE, arrayOf(permission)))
            fragment.requestPermissions(arrayOf(permission), REQUEST_CODE)
        }
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        PermissionRequest.Registry.requests.remove(requestCode)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            openChooser(permissionFragment(activity))
        } else {
            deliver(null)
        }
    }

    private fun openChooser(fragment: PermissionFragment) {
        fragment.setFileUploader(object : UploadCallback {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode == REQUEST_CODE) {
                    val uri = data?.data
                    deliver(if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null)
                }
            }
        })
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
        fragment.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
    }

    private fun deliver(result: Array<Uri>?) {
        val callback = pending
        pending = null
        callback?.onReceiveValue(result)
    }

    private fun readPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    private fun permissionFragment(activity: Activity): PermissionFragment {
        val manager = activity.fragmentManager
        (manager.findFragmentByTag(FRAGMENT_TAG) as? PermissionFragment)?.let { return it }
        val fragment = PermissionFragment()
        // A page left waiting when the fragment goes away gets null, so it can ask again.
        fragment.callbacks.add(object : LifecycleListener {
            override fun onDestroyed(fragment: PermissionFragment) {
                deliver(null)
            }
        })
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow()
        return fragment
    }
}
