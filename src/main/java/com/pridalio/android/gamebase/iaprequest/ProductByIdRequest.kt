/*
 * Asks the Gamebase server for the product with this Gamebase product id.
 */
package com.pridalio.android.gamebase.iaprequest

import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.protocol.AuthRequestData

/**
 * The access token, server API version and app id are read when the object is built, not when it
 * is sent.
 */
internal class ProductByIdRequest(gamebaseProductId: String) : AuthRequestData(
    "getIapProduct", LaunchingManager.instance.getAccessToken(),
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId
) {
    init {
        // The user id is fixed at construction, so an instance built before login keeps whatever
        // id was current then.
        addParameter("userId", LaunchingManager.instance.getUserId())
        addParameter("gamebaseProductId", gamebaseProductId)
    }
}
