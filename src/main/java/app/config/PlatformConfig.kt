/*
 * A platform's settings as the API layer reads them; the lounge id is the platform id its client
 * was registered with.
 */
package app.config

import app.config.credentials.CredentialsProvider
import app.config.platform.SdkPlatform

class PlatformConfig(val loungeId: String?) {

    class Provider(private val credentials: CredentialsProvider) {
        fun getPlatformConfig(platform: SdkPlatform): PlatformConfig {
            return PlatformConfig(credentials.clients[platform]?.platformId)
        }
    }
}
