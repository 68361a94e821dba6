/*
 * Reads typed values from the app's manifest meta-data. The getters build a typed request, and
 * resolve reads the package's meta-data bundle and returns a filled copy or EmptyValue. The
 * getters then turn that into a pair: the value with a null error, or the caller's default with a
 * GamebaseException. Every failure logs a warning unless showErrorLog is false.
 */
package com.pridalio.android.gamebase.base.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger

/**
 * Manifest meta-data를 읽기 위한 유틸리티 클래스
 */
object ManifestUtility {

    private fun readMetaData(context: Context): Bundle {
        // From API 33 the ApplicationInfoFlags overload is used; older releases take the int flag
        // form.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
        } else {
            context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA)
        }

        // If the manifest declares no meta-data, this bundle is absent, and the resulting
        // exception lands in resolve's catch.
        return info.metaData
    }

    fun resolve(context: Context, res: ResourceValue, showErrorLog: Boolean = true): ResourceValue {
        return try {
            val metaData = readMetaData(context)
            val name = res.name
            // An undeclared key yields EmptyValue, which both getters treat as a failure.
            if (!metaData.containsKey(name)) {
                logMissing(name, showErrorLog)
                return ResourceValue.EmptyValue
            }
            // The incoming value is ignored; a new object of the same kind is built from the
            // bundle, and a null string becomes "".
            when(res) {
                is ResourceValue.StringValue -> ResourceValue.StringValue(name, metaData.getString(name) ?: "")
                is ResourceValue.BooleanValue -> ResourceValue.BooleanValue(name, metaData.getBoolean(name))
                else -> {
                    // Reached only for EmptyValue, which is returned as it came in.
                    logMissing(res.name, showErrorLog)
                    res
                }
            }
        } catch (e: Exception) {
            if (showErrorLog) {
                e.printStackTrace()
            }
            logMissing(res.name, showErrorLog)
            ResourceValue.EmptyValue
        }
    }

    fun getString(
        context: Context,
        key: String,
        defaultValue: String?,
        showErrorLog: Boolean = true
    ): Pair<String?, GamebaseException?> {
        val res = this.resolve(context, ResourceValue.StringValue(key), showErrorLog)
        (res as? ResourceValue.StringValue)?.let {
            // Blank text counts as missing: a value of "  " returns the default plus an error.
            if (!it.value.isNullOrBlank()) {
                return Pair(it.value, null)
            }
        }
        logMissing(key, showErrorLog)
        // The error carries this class's name and the same failure text used in the log.
        return Pair(defaultValue,
            GamebaseError.newErrorWithAppendMessage(
                ManifestUtility::class.java.name,
                3,
                failureMessage(key)
            )
        )
    }

    fun getBoolean(
        context: Context,
        key: String,
        defaultValue: Boolean,
        showErrorLog: Boolean = true
    ): Pair<Boolean?, GamebaseException?> {
        val res = this.resolve(context, ResourceValue.BooleanValue(key), showErrorLog)
        (res as? ResourceValue.BooleanValue)?.let {
            // Any present key counts as success, including false; Bundle.getBoolean gives false
            // when the stored value is not a boolean.
            return Pair(it.value, null)
        }

        logMissing(key, showErrorLog)
        return Pair(defaultValue,
            GamebaseError.newErrorWithAppendMessage(
                ManifestUtility::class.java.name,
                3,
                failureMessage(key)
            )
        )
    }

    /**
     * Shared by the warning log and the returned error so both name the same key.
     */
    private val failureMessage: (String) -> String = { key -> "Failed to read \'${key}\' from meta-data." }

    private fun logMissing(key: String, showErrorLog: Boolean) {
        if (showErrorLog) {
            Logger.w("ManifestUtility", failureMessage(key))
        }
    }
}
