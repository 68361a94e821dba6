/*
 * Asks the Gamebase server for the app's products: the valid ones and the invalid ones.
 */
package com.pridalio.android.gamebase.iaprequest

import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.protocol.AuthRequestData

internal class ProductListRequest : AuthRequestData(
    "getIapProducts", LaunchingManager.instance.getAccessToken(),
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId
) {
    init {
        addParameter("userId", LaunchingManager.instance.getUserId())
    }
}
