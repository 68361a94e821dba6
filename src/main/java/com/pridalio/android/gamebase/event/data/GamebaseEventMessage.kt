/*
 * An SDK event for the game's event handlers: its category and its JSON data.
 */
package com.pridalio.android.gamebase.event.data

class GamebaseEventMessage(val category: String, val data: String)
