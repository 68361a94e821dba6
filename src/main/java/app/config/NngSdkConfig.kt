/*
 * The SDK's configuration: the application context, the registered client credentials, the
 * platform settings read from them and a game id kept until login (NNGLink.putGameId).
 */
package app.config

import android.content.Context
import app.config.credentials.CredentialsProvider

object NngSdkConfig {
    lateinit var context: Context

    val credentials = CredentialsProvider()

    val config = PlatformConfig.Provider(credentials)

    var pendingGameId: String? = null
}
