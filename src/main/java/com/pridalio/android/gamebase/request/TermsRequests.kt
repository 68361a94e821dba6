/*
 * The terms APIs of the game server, called as the logged-in user.
 */
package com.pridalio.android.gamebase.request

import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.protocol.AuthRequestData
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import com.pridalio.android.gamebase.base.JsonUtil

/**
 * Base of the terms requests. The access token and user id are read from LaunchingManager when the
 * request is built, so the request carries the session current at that moment.
 */
open class TermsRequest(apiId: String) : AuthRequestData(
    apiId, LaunchingManager.instance.getAccessToken(),
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId
) {
    init {
        addParameter("userId", LaunchingManager.instance.getUserId())
    }
}

class QueryTermsRequest : TermsRequest("queryTerms")

class UpdateTermsRequest(configuration: GamebaseUpdateTermsConfiguration) : TermsRequest("updateTerms") {
    init {
        // The terms are sent under payload as a nested map, not as flat parameters.
        addObjectParameter("terms", JsonUtil.toMap(configuration.toJsonString()))
    }
}
