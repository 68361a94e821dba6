/*
 * Lounge membership endpoints over HTTPS in the NNG_API group, all under the nng_naver_sdk path.
 * They cover the caller's user record, the caller's lounge record, and joining a game.
 */
package app.api.service.nng

import app.api.ApiCall
import app.api.ApiGroup
import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam
import com.navercorp.nng.android.sdk.api.entity.community.SimpleLounge
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import core.api.ApiGroupType
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

object LoungeApi : ApiDefinition<LoungeApi.LoungeService> {

	override fun getProtocol(): ApiProtocol {
		return ApiProtocol.HTTPS
	}

	override fun getGroup(): ApiGroupType {
		return ApiGroup.NNG_API
	}

	override fun getServiceClass(): Class<LoungeService> {
		return LoungeService::class.java
	}

	interface LoungeService {
		/**
		 * Reads the caller's user record in the lounge; only the GET method separates it from
		 * getMyLounge on the same path.
		 */
		@GET("/nng_main_sdk/nng_naver_sdk/sdk/v1/member/lounges/{loungeId}/me")
		fun getMyUser(@Path("loungeId") loungeId: String?):ApiCall<SimpleUser>

		/**
		 * Uses POST on the same path as getMyUser and parses the reply as SimpleLounge, so
		 * changing either HTTP method would send both calls to the same handler.
		 */
		@POST("/nng_main_sdk/nng_naver_sdk/sdk/v1/member/lounges/{loungeId}/me")
		fun getMyLounge(@Path("loungeId") loungeId: String?):ApiCall<SimpleLounge>

		/**
		 * The game to join is sent as the GameIdParam body. The Void result reports only success
		 * or failure, and a null body is rejected by Retrofit.
		 */
		@POST("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/{loungeId}/gameUsers")
		fun joinGame(
			@Path("loungeId") loungeId: String?,
			@Body gameIdParam: GameIdParam?
		): ApiCall<Void>
	}
}
