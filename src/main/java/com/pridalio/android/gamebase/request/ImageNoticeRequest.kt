/*
 * Asks the game server for the app's image notices, as the logged-in user.
 */
package com.pridalio.android.gamebase.request

import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.protocol.AuthRequestData

class ImageNoticeRequest : AuthRequestData(
    "getImageNotices", LaunchingManager.instance.getAccessToken(),
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId
) {
    init {
        addParameter("userId", LaunchingManager.instance.getUserId())
    }
}
