/*
 * Handles preference failures whose text mentions GeneralSecurityException by deleting the default
 * master-key entry from the Android Keystore and then clearing the file, once per file name per
 * instance.
 */
package com.navercorp.nid.preference

import android.content.Context

import java.security.KeyStore

public class GeneralSecurityErrorHandler : PreferenceErrorHandler {

    private val clearedFiles: MutableMap<String, Boolean> = mutableMapOf()

    private fun isGeneralSecurityError(t: Throwable): Boolean {
        // Matching uses toString(), meaning class name plus message, so a wrapper whose
        // message names this exception also triggers recovery.
        return t.toString().contains("GeneralSecurityException")
    }

    override fun recoverFromError(context: Context, fileName: String, throwable: Throwable): Boolean {
        // each file is cleared at most once
        val wasAlreadyCleared = clearedFiles[fileName] ?: false
        if (wasAlreadyCleared) {
            return false
        } else if (isGeneralSecurityError(throwable)) {
            // drop the master key and wipe the file that caused the error
            clearedFiles[fileName] = true
            // load(null) must run before the keystore can be modified. Deleting the default alias
            // affects every file encrypted with that key, not only fileName.
            KeyStore.getInstance("AndroidKeyStore").run {
                load(null)
                deleteEntry(androidx.security.crypto.MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            }
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().apply()
            return true
        } else {
            return false
        }
    }
}
