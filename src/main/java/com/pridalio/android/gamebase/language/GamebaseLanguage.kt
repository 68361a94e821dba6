/*
 * The SDK's localized strings, read from the app's string resources by name.
 */
package com.pridalio.android.gamebase.language

import android.content.Context
import com.pridalio.android.gamebase.base.util.ResourceUtility

class GamebaseLanguage {
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context
    }

    fun getLocalizedStringValue(key: String): String? {
        val context = this.context ?: return null
        return ResourceUtility.getString(context, key, null).first
    }
}
