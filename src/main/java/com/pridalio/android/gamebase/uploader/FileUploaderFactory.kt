/*
 * Makes the uploader for one file input of a page. The chooser is the system's document picker
 * (request code 38601; 38602 when several files may be picked); its result goes to the page, and
 * the activity's pending callback is cleared once it is answered.
 */
package com.pridalio.android.gamebase.uploader

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.webview.WebViewActivity
import com.pridalio.android.gamebase.webview.uploader.FileUploader

private const val TAG = "GamebaseFileUploader"

class FileUploaderFactory {
    companion object {
        /**
         * activity and urlOpener are not used. The params given here are the ones
         * onRequestPermissionsResult reopens the chooser with.
         */
        fun create(
            activity: Activity,
            params: WebChromeClient.FileChooserParams?,
            cancelCallback: WebViewActivity.CancelCallback,
            urlOpener: WebViewActivity.UrlOpener
        ): FileUploader = ChooserUploader(params, cancelCallback)
    }

    private class ChooserUploader(
        private val params: WebChromeClient.FileChooserParams?,
        private val cancelCallback: WebViewActivity.CancelCallback
    ) : FileUploader {
        /**
         * This is the page's callback still to be answered. It is set when a chooser opens and
         * cleared by answer and release.
         */
        private var pending: ValueCallback<Array<Uri>>? = null

        override fun showFileChooser(
            activity: Activity,
            callback: ValueCallback<Array<Uri>>,
            params: WebChromeClient.FileChooserParams?
        ) {
            pending = callback
            // EXTRA_ALLOW_MULTIPLE is written either way, false for a single pick. Without params,
            // a GET_CONTENT intent for any openable type is used.
            val multiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            val pick = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            activity.startActivityForResult(Intent.createChooser(pick, params?.title), if (multiple) 38602 else 38601)
        }

        /**
         * requestCode is not checked, and the callback passed in is the one answered.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ValueCallback<Array<Uri>>) {
            // A cancel, or an OK without data, answers null. Several picks arrive in clipData,
            // which is read before the single data URI; for example, a clipData with itemCount 2
            // gives an array of two URIs.
            val picked = if (resultCode == Activity.RESULT_OK && data != null) {
                data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                    ?: data.data?.let { arrayOf(it) }
            } else {
                null
            }
            Logger.d(TAG, "picked ${picked?.size ?: 0} file(s)")
            answer(callback, picked)
        }

        /** A permission the chooser waited for: granted opens the chooser, refused ends the input. */
        override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val callback = pending ?: return
            // An empty grantResults counts as refused.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                showFileChooser(activity, callback, params)
            } else {
                answer(callback, null)
            }
        }

        override fun release(activity: Activity?) {
            // Answering null lets the page's input end with no file instead of waiting.
            pending?.onReceiveValue(null)
            pending = null
        }

        private fun answer(callback: ValueCallback<Array<Uri>>, picked: Array<Uri>?) {
            callback.onReceiveValue(picked)
            pending = null
            // onCancel runs after every answer, whether or not files were picked.
            cancelCallback.onCancel()
        }
    }
}
