/*
 * Base for repositories, giving them the SDK config and a mutable serviceType that starts as
 * SdkPlatform.NNG.
 */
package app.api.repository

import app.config.NngSdkConfig
import app.config.platform.SdkPlatform

abstract class BaseApiService {
    val config = NngSdkConfig.config

    var serviceType = SdkPlatform.NNG
}
