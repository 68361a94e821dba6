/*
 * Reads typed values from the app's Android resources by name. resolve first looks up the resource
 * id from the request's name and type tag, then reads a string or boolean and returns a filled
 * copy, or EmptyValue on failure. getString and getBoolean wrap that into a pair: the value with a
 * null error, or the caller's default with a GamebaseException. Warnings are logged unless
 * showErrorLog is false.
 */
package com.pridalio.android.gamebase.base.util

import android.content.Context
import android.content.res.Resources
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.resource.ResourceIdentifier
import com.pridalio.android.gamebase.base.log.Logger

/**
 * Resource 를 읽기 위한 유틸리티 클래스
 */

object ResourceUtility {

    /**
     * Lookups and reads go through these function values, so resolve only deals in ids.
     */
    private val identifierGetter: (Context, String, String) -> Int = { context, key, type ->
        ResourceIdentifier.getIdentifier(context, key, type) }
    private val stringGetter: (Context, Int) -> String = { context: Context, resId: Int ->
        context.resources.getString(resId) }
    private val booleanGetter: (Context, Int) -> Boolean = { context: Context, resId: Int ->
        context.resources.getBoolean(resId) }

    fun resolve(context: Context, res: ResourceValue, showErrorLog: Boolean = true): ResourceValue {
        val id = identifierGetter(context, res.name, res.type)
        // An id of 0 means no resource of that name and type exists.
        if (id == 0) {
            logMissing(res.name, showErrorLog)
            return ResourceValue.EmptyValue
        }
        // Only Resources.NotFoundException is caught; any other exception from reading reaches the
        // caller.
        try {
            return when (res) {
                is ResourceValue.StringValue -> ResourceValue.StringValue(res.name, stringGetter(context, id))
                is ResourceValue.BooleanValue -> ResourceValue.BooleanValue(res.name, booleanGetter(context, id))
                else -> {
                    logMissing(res.name, showErrorLog)
                    // Reached only for EmptyValue, which is returned unchanged.
                    return res
                }
            }
        } catch (e: Resources.NotFoundException) {
            if (showErrorLog) {
                e.printStackTrace()
            }
            logMissing(res.name, showErrorLog)
            return ResourceValue.EmptyValue
        }
    }

    fun getString(context: Context, key: String, defaultValue: String?, showErrorLog: Boolean = true
    ): Pair<String?, GamebaseException?> {
        val res = this.resolve(context, ResourceValue.StringValue(key), showErrorLog)
        (res as? ResourceValue.StringValue)?.let {
            // A blank string resource falls back to the default, with an error.
            if (!it.value.isNullOrBlank()) {
                return Pair(it.value, null)
            }
        }
        logMissing(key, showErrorLog)
        return Pair(
            defaultValue,
            GamebaseError.newErrorWithAppendMessage(
                ResourceUtility::class.java.name,
                3,
                failureMessage(key)
            )
        )
    }

    fun getBoolean(context: Context, key: String, defaultValue: Boolean, showErrorLog: Boolean = true
    ): Pair<Boolean?, GamebaseException?> {
        val res = this.resolve(context, ResourceValue.BooleanValue(key), showErrorLog)
        (res as? ResourceValue.BooleanValue)?.let {
            // Any resolved boolean, including false, is returned with no error.
            return Pair(it.value, null)
        }
        logMissing(key, showErrorLog)
        return Pair(defaultValue,
            GamebaseError.newErrorWithAppendMessage(
                ResourceUtility::class.java.name,
                3,
                failureMessage(key)
            )
        )
    }

    /**
     * The same text is used in the warning and in the returned error.
     */
    private val failureMessage: (String) -> String = { key -> "Failed to read \'${key}\' from resource." }

    private fun logMissing(key: String, showErrorLog: Boolean) {
        if (showErrorLog) {
            Logger.w("ResourceUtility", failureMessage(key))
        }
    }
}
