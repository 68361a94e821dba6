/*
 * The SDK's configuration: the application context, the registered client credentials and the
 * platform settings read from them.
 */
package app.config

import android.content.Context
import app.config.credentials.CredentialsProvider

object NngSdkConfig {
    lateinit var context: Context

    val credentials = CredentialsProvider()

    val config = PlatformConfig.Provider(credentials)
}
