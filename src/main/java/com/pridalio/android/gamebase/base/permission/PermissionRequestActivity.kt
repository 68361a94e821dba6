/*
 * A screen without content that asks the user for the permissions PermissionHelper names and
 * hands the answer back to it.
 */
package com.pridalio.android.gamebase.base.permission

import android.app.Activity
import android.os.Bundle

class PermissionRequestActivity : Activity() {
    private var requestId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestId = intent.getIntExtra(PermissionHelper.EXTRA_REQUEST_ID, 0)
        requestPermissions(intent.getStringArrayExtra(PermissionHelper.EXTRA_PERMISSIONS) ?: emptyArray(), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE) {
            PermissionHelper.onResult(requestId, permissions, grantResults)
            finish()
        }
    }

    private companion object {
        const val REQUEST_CODE = 7001
    }
}
