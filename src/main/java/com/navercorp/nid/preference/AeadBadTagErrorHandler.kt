/*
 * Recovers a preference file whose read failed with an error mentioning AEADBadTagException by
 * removing or clearing that file, and acts at most once per file name for each handler instance.
 */
package com.navercorp.nid.preference

import android.content.Context
import android.os.Build

public class AeadBadTagErrorHandler : PreferenceErrorHandler {

    /**
     * File names already wiped by this instance. Nothing resets it, so a later failure on the same
     * file returns false.
     */
    private val clearedFiles: MutableMap<String, Boolean> = LinkedHashMap()

    private fun isAeadBadTagError(t: Throwable): Boolean {
        return t.toString().contains("AEADBadTagException")
    }

    override fun recoverFromError(context: Context, fileName: String, throwable: Throwable): Boolean {

        // each file is cleared at most once
        val wasAlreadyCleared = clearedFiles[fileName] ?: false
        if (wasAlreadyCleared) {
            return false
        } else if (isAeadBadTagError(throwable)) {
            // wipe the file that caused the error
            clearedFiles[fileName] = true
            // From API 24 deleteSharedPreferences removes the file itself. Earlier versions only
            // clear its entries asynchronously through apply().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences(fileName)
            } else {
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().apply()
            }
            return true
        } else {
            return false
        }
    }
}
