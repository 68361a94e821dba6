/*
 * Stand-in for the sign-in library's client description sent with token requests: the platform
 * level and the locale.
 */
package sdk.oauth.common.util

import android.os.Build
import java.util.Locale

object ClientInfo {
    fun get(): String {
        return "android-${Build.VERSION.SDK_INT};${Locale.getDefault()}"
    }
}
