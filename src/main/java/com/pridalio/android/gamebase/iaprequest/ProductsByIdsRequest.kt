/*
 * Asks the Gamebase server for the products sold as this market item.
 */
package com.pridalio.android.gamebase.iaprequest

import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.protocol.AuthRequestData

/**
 * The token, server API version and app id are read at construction, so a request built before
 * login holds the values current at that moment.
 */
internal class ProductsByIdsRequest(marketItemId: String) : AuthRequestData(
    "getIapProductsByMarketItemId", LaunchingManager.instance.getAccessToken(),
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId
) {
    init {
        // The user id is also read now, not when the request is sent.
        addParameter("userId", LaunchingManager.instance.getUserId())
        addParameter("marketItemId", marketItemId)
    }
}
