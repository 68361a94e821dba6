/*
 * Why and until when a member is banned, as the server sends it with a banned reply (code 7).
 */
package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject

data class BanInfo(
    val userId: String? = null,
    val banType: String? = null,
    val beginDate: Long = 0,
    val endDate: Long = 0,
    val message: String? = null,
    val csInfo: String? = null,
    val csUrl: String? = null
) : ValueObject() {
    companion object {
        /**
         * The ban carried by a banned error, or null for any other error.
         */
        @JvmStatic
        fun from(exception: GamebaseException?): BanInfo? {
            if (exception == null || exception.code != GamebaseError.BANNED_MEMBER) {
                return null
            }
            return fromJson(exception.getExtra("banInfo"), BanInfo::class.java)
        }
    }
}
