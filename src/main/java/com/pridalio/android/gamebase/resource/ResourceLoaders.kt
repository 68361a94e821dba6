/*
 * Readers of the SDK's bundled text resources by source; FILE reads the app's assets.
 */
package com.pridalio.android.gamebase.resource

import android.content.Context
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import java.io.IOException

object ResourceLoaders {
    interface Loader {
        /** The asset's text, or null when it is missing; [logMissing] logs that case. */
        fun readAsset(context: Context, name: String, logMissing: Boolean): String?
    }

    private val assetLoader = object : Loader {
        override fun readAsset(context: Context, name: String, logMissing: Boolean): String? = try {
            context.assets.open(name).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            if (logMissing) {
                Logger.w("GamebaseResourceLoader", "No asset $name")
            }
            null
        }
    }

    fun getLoader(type: GamebaseStringSourceType): Loader? = when (type) {
        GamebaseStringSourceType.FILE -> assetLoader
    }
}
