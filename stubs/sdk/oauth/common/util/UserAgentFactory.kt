/*
 * Stand-in for the sign-in library's User-Agent: the device and the library version.
 */
package sdk.oauth.common.util

import android.os.Build

object UserAgentFactory {
    fun create(): String {
        return "Android/${Build.VERSION.RELEASE} Model/${Build.MODEL} OAuthLogin/android-5.8.0"
    }
}
