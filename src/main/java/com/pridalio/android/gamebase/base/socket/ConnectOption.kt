/*
 * Options for WebSocketClient.connect; the connection takes none yet.
 */
package com.pridalio.android.gamebase.base.socket

class ConnectOption
