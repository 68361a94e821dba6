/*
 * Clears a preference file whose read failed with an error mentioning
 * InvalidProtocolBufferException, and acts at most once per file name for each handler instance.
 */
package com.navercorp.nid.preference

import android.content.Context

public class InvalidProtoErrorHandler : PreferenceErrorHandler {

    private val clearedFiles: MutableMap<String, Boolean> = mutableMapOf()

    private fun isInvalidProtoError(t: Throwable): Boolean {
        return t.toString().contains("InvalidProtocolBufferException")
    }

    override fun recoverFromError(context: Context, fileName: String, throwable: Throwable): Boolean {
        // each file is cleared at most once
        val wasAlreadyCleared = clearedFiles[fileName] ?: false
        if (wasAlreadyCleared) {
            return false
        } else if (isInvalidProtoError(throwable)) {
            // wipe the file that caused the error
            clearedFiles[fileName] = true
            // The keystore is left alone and the file is kept. Its entries are cleared
            // asynchronously through apply(), and true reports that the file was cleared.
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().apply()
            return true
        } else {
            return false
        }
    }
}
