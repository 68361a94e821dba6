/*
 * The periodic sign of life of a logged-in session.
 */
package com.pridalio.android.gamebase.request

import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.protocol.AuthRequestData

/**
 * A heartbeat request with the access token in its header and userId, appKey and appVersion as
 * flat parameters. appVersion is added even when null, and the server version and app id are read
 * at construction.
 */
class HeartbeatRequest(userId: String, accessToken: String, appKey: String, appVersion: String?) :
    AuthRequestData(
        "heartbeat", accessToken,
        GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId
    ) {
    init {
        addParameter("userId", userId)
        addParameter("appKey", appKey)
        addParameter("appVersion", appVersion)
    }
}
