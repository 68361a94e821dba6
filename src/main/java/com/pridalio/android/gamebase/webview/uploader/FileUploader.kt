/*
 * Answers a page's file input: shows a chooser and delivers the picked files to the page.
 */
package com.pridalio.android.gamebase.webview.uploader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

interface FileUploader {
    fun showFileChooser(activity: Activity, callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ValueCallback<Array<Uri>>)

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray)

    fun release(activity: Activity?)
}
