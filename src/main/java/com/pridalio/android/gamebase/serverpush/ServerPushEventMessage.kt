/*
 * A server push as the game's receivers get it: its type and its data.
 */
package com.pridalio.android.gamebase.serverpush

class ServerPushEventMessage(val type: String, val data: String?)
