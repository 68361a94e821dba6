/*
 * A message with a title and one OK button; the button's handler, if any, hears the click.
 */
package com.pridalio.android.gamebase.base.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

object SimpleAlertDialog {
    @JvmStatic
    fun show(
        context: Context,
        title: String?,
        message: String?,
        listener: DialogInterface.OnClickListener?,
        cancelable: Boolean
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setCancelable(cancelable)
        .show()
}
