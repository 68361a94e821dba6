/*
 * What the game gives the SDK at start: its app id and version, the server API version it
 * speaks, and the address of the launching server.
 */
package com.pridalio.android.gamebase

class GamebaseConfiguration(
    val appId: String,
    val appVersion: String,
    val serverApiVersion: String,
    val launchingServerUrl: String
)
