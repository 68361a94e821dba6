/*
 * What runs after each Naver login, before the login's callbacks hear of it: a game id kept while
 * logged out (NNGLink.putGameId) is sent now. On logout the lounge screens close.
 */
package lounge.sdk.internal.core.feature.config

import app.AppState
import app.api.service.nng.LoungeApi
import app.config.NngSdkConfig
import app.config.platform.SdkPlatform
import com.navercorp.navergamesdk.nidadapter.AfterLoginProcessor
import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam
import lounge.sdk.internal.core.feature.GameIdErrorCallback
import lounge.sdk.internal.core.feature.GameIdSuccessCallback
import network.ApiServiceFactory

class AuthResultCallback : AfterLoginProcessor {
    override fun requestLogin(callback: (Boolean) -> Unit) {
        NngSdkConfig.pendingGameId?.let { gameId ->
            ApiServiceFactory.getInstance().create(LoungeApi)
                .joinGame(NngSdkConfig.config.getPlatformConfig(SdkPlatform.NNG).loungeId, GameIdParam(gameId))
                .enqueue(GameIdSuccessCallback(), GameIdErrorCallback())
        }
        callback(true)
    }

    override fun logout() {
        AppState.close(true)
    }
}
