/*
 * What a push adapter is started with: the push app key.
 */
package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject

class GamebaseToastPushInitSettings(val appKey: String) : ValueObject() {
    override fun toString(): String = toJsonString()
}
