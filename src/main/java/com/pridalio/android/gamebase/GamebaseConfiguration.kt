/*
 * What the game gives the SDK at start: its app id and version, the server API version it
 * speaks, the address of the launching server, the addresses of the game server's WebSocket
 * API, the code of the store it sells through ("GG" unless it names another) and whether the SDK
 * shows its own popups (the launching status popup and the ban dialog; off unless turned on).
 */
package com.pridalio.android.gamebase

class GamebaseConfiguration @JvmOverloads constructor(
    val appId: String,
    val appVersion: String,
    val serverApiVersion: String,
    val launchingServerUrl: String,
    val serverUrlList: List<String> = emptyList(),
    val storeCode: String = "GG",
    val popupEnabled: Boolean = false
)
