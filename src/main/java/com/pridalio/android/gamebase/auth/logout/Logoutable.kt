/*
 * Ends a user's session on the server.
 */
package com.pridalio.android.gamebase.auth.logout

import com.pridalio.android.gamebase.base.GamebaseException

interface Logoutable {
    fun logout(userId: String?, accessToken: String?, callback: (GamebaseException?) -> Unit)
}
