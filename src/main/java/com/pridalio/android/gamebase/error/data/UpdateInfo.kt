/*
 * What an app must do when the launching server refuses its version: the message to show.
 */
package com.pridalio.android.gamebase.error.data

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException

class UpdateInfo private constructor(val message: String?) {
    companion object {
        /** Update info for an unregistered client version error; null for any other result. */
        @JvmStatic
        fun from(e: GamebaseException?): UpdateInfo? =
            if (e != null && e.code == GamebaseError.UNREGISTERED_CLIENT_VERSION) UpdateInfo(e.message) else null
    }
}
