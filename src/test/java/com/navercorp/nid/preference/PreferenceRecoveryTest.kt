/*
 * Checks that the encrypted-preferences error handlers recover only from the failure each one
 * handles. The helper broken writes a token through open, damages the file or its key in some way,
 * and returns the error that reading back then raises. Each handler's return value is then
 * asserted, along with what a freshly opened file and the key store hold afterwards. The key store
 * is the platform "AndroidKeyStore" type, loaded after AndroidKeyStoreStandIn.install(), so
 * MasterKey can create the default master key and the test can delete it.
 */
package com.navercorp.nid.preference

import android.content.Context
import android.content.SharedPreferences
import androidkeystore.AndroidKeyStoreStandIn
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceRecoveryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * install() runs before KeyStore.getInstance so the "AndroidKeyStore" type can be found, and
     * load(null) must be called before containsAlias or deleteEntry can be used on it.
     */
    private val keyStore = AndroidKeyStoreStandIn.install().let { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    private fun open(name: String): SharedPreferences {
        // The key is built again on every call under the default alias. Once the test deletes that
        // entry, the next open works with a newly generated master key instead of the one the file
        // was written under.
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // SIV is deterministic, so the same preference name always encrypts to the same stored key
        // and can be looked up again. GCM protects the values.
        return EncryptedSharedPreferences.create(context, name, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    /** Writes a token into an encrypted file, breaks it, and returns the error reading it gives. */
    private fun broken(name: String, breakIt: () -> Unit): Throwable {
        // commit writes synchronously, so the value is on disk before the separate instance below
        // reads it.
        open(name).edit().putString("token", "t-1").commit()
        // Proves the file reads correctly before it is damaged, so any later error comes from
        // breakIt.
        assertEquals("t-1", open(name).getString("token", null))
        breakIt()
        // The !! makes the helper fail if the damaged file still reads without an error.
        return runCatching { open(name).getString("token", null) }.exceptionOrNull()!!
    }

    @Test
    fun eachHandlerWipesTheFileItsErrorBrokeOnce() {
        // Deleting the master key means open builds a new one, which cannot decrypt the keysets
        // already stored in file "a", so the read fails.
        val badTag = broken("a") { keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS) }
        val aead = AeadBadTagErrorHandler()
        // This handler is given an error it does not handle, and must return false.
        assertFalse(InvalidProtoErrorHandler().recoverFromError(context, "a", badTag))
        assertTrue(aead.recoverFromError(context, "a", badTag))
        assertNull(open("a").getString("token", null))
        // A second call for the same file and the same error returns false, so a wipe is reported
        // only once.
        assertFalse(aead.recoverFromError(context, "a", badTag))

        // Overwrites the stored key-keyset entry in the underlying plain preferences file named
        // "b", so the keyset read on the next open is invalid.
        val badProto = broken("b") {
            context.getSharedPreferences("b", Context.MODE_PRIVATE).edit()
                .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "00ff").commit()
        }
        assertTrue(InvalidProtoErrorHandler().recoverFromError(context, "b", badProto))
        assertNull(open("b").getString("token", null))

        // These two handlers get exceptions built here rather than ones read from a file. Both
        // must delete the default master key and wipe file "c".
        for ((handler, error) in listOf(
            KeyStoreErrorHandler() to KeyStoreException("master key unusable"),
            GeneralSecurityErrorHandler() to GeneralSecurityException("master key unusable")
        )) {
            // Writing before each handler lets the assertNull below show that the data was wiped.
            // Opening here also recreates the master key that the previous round deleted, which is
            // why the alias check on the next line holds in both rounds.
            open("c").edit().putString("token", "t-1").commit()
            assertTrue(keyStore.containsAlias(MasterKey.DEFAULT_MASTER_KEY_ALIAS))
            assertTrue(handler.recoverFromError(context, "c", error))
            assertFalse(keyStore.containsAlias(MasterKey.DEFAULT_MASTER_KEY_ALIAS))
            assertNull(open("c").getString("token", null))
        }
    }
}
