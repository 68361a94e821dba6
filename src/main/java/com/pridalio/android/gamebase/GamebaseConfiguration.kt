/*
 * What the game gives the SDK at start: its app id and version, the server API version it
 * speaks, the address of the launching server and the addresses of the game server's WebSocket
 * API.
 */
package com.pridalio.android.gamebase

class GamebaseConfiguration @JvmOverloads constructor(
    val appId: String,
    val appVersion: String,
    val serverApiVersion: String,
    val launchingServerUrl: String,
    val serverUrlList: List<String> = emptyList()
)
