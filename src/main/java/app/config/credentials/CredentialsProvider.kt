/*
 * The client credentials the host registered per platform: the platform (lounge) id, the client
 * id and the client secret; initialized once NNGLink.initModule has registered them.
 */
package app.config.credentials

import app.config.platform.SdkPlatform

class CredentialsProvider {
    val clients: MutableMap<SdkPlatform, Client> = mutableMapOf()
    var initialized = false

    fun getCredentials(platform: SdkPlatform): Client {
        return clients[platform] ?: throw IllegalStateException("No credentials for $platform")
    }

    class Client(val platformId: String, val clientId: String, val clientSecret: String)
}
