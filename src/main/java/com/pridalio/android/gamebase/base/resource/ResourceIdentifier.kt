/*
 * Finds a resource id by name and type in the app's own package; 0 when there is none.
 */
package com.pridalio.android.gamebase.base.resource

import android.content.Context

object ResourceIdentifier {
    @JvmStatic
    fun getIdentifier(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}
