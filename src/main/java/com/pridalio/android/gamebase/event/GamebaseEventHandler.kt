/*
 * A game's handler of SDK events.
 */
package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.event.data.GamebaseEventMessage

fun interface GamebaseEventHandler {
    fun onEventHandler(message: GamebaseEventMessage)
}
