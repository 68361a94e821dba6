/*
 * What the game tells analytics about its user; later data merges into earlier data.
 */
package com.pridalio.android.gamebase.analytics.data

import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.ValueObject

class GameUserData(var userLevel: Int?) : ValueObject() {
    /** Values the other data holds replace this data's values. */
    fun mergeWith(other: GameUserData) {
        other.userLevel?.let { userLevel = it }
    }

    /** The data as a map, as it goes into a purchase's user info. */
    fun toMap(): Map<String, Any?> = JsonUtil.toMap(toJsonString())
}
