/*
 * The analytics requests: each names the user and session in its parameters and carries its
 * data as an object.
 */
package com.pridalio.android.gamebase.analyticsprotocol

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.protocol.AuthRequestData

/**
 * Builds each analytics request on the auth request base, which takes the access token, server API
 * version and app id from the base info. The open base class adds the user id, app version, token
 * type and provider as parameters. Each subclass names its API and adds its data as object
 * parameters that hold only the user level.
 */
open class AnalyticsRequest(apiId: String, baseInfo: AnalyticsBaseInfo) :
    AuthRequestData(apiId, baseInfo.accessToken, baseInfo.serverApiVersion, baseInfo.appId) {
    init {
        addParameter("userId", baseInfo.userId)
        addParameter("appVersion", baseInfo.appVersion)
        addParameter("tokenType", baseInfo.tokenType)
        addParameter("provider", baseInfo.provider)
    }
}

class UserDataRequest(gameUserData: GameUserData, baseInfo: AnalyticsBaseInfo) :
    AnalyticsRequest("setGameUserData", baseInfo) {
    init {
        addObjectParameter("gameUserData", mapOf("userLevel" to gameUserData.userLevel))
    }
}

class LevelUpRequest(levelUpData: LevelUpData, gameUserData: GameUserData, baseInfo: AnalyticsBaseInfo) :
    AnalyticsRequest("setLevelUpData", baseInfo) {
    init {
        addObjectParameter("levelUpData", mapOf("userLevel" to levelUpData.userLevel))
        addObjectParameter("gameUserData", mapOf("userLevel" to gameUserData.userLevel))
    }
}

class PurchaseRequest(paymentSeq: String, gameUserData: GameUserData?, baseInfo: AnalyticsBaseInfo) :
    AnalyticsRequest("completePurchase", baseInfo) {
    init {
        addParameter("paymentSeq", paymentSeq)
        // With no game user data, the gameUserData object parameter is passed as null.
        addObjectParameter("gameUserData", gameUserData?.let { mapOf("userLevel" to it.userLevel) })
    }
}
