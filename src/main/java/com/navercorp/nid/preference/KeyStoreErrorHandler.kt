/*
 * Handles preference failures whose text mentions KeyStoreException by removing the default master
 * key from the Android Keystore and then clearing the file, at most once per file name per
 * instance.
 */
package com.navercorp.nid.preference

import android.content.Context

import java.security.KeyStore

public class KeyStoreErrorHandler : PreferenceErrorHandler {

    private val clearedFiles: MutableMap<String, Boolean> = mutableMapOf()

    private fun isKeyStoreError(t: Throwable): Boolean {
        return t.toString().contains("KeyStoreException")
    }

    override fun recoverFromError(context: Context, fileName: String, throwable: Throwable): Boolean {
        // each file is cleared at most once
        val wasAlreadyCleared = clearedFiles[fileName] ?: false
        // A repeat failure on a file that was already cleared returns false without touching the
        // keystore again.
        if (wasAlreadyCleared) {
            return false
        } else if (isKeyStoreError(throwable)) {
            // drop the master key and wipe the file that caused the error
            clearedFiles[fileName] = true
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
