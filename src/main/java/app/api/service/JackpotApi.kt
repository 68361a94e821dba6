/*
 * An ApiDefinition for the jackpot log endpoint over HTTPS in the JACKPOT group. It supplies the
 * protocol, the group and the JackpotService interface from which service instances are created.
 */
package app.api.service

import app.api.ApiCall
import app.api.ApiGroup
import com.navercorp.nng.android.core.api.entity.JackpotBody
import com.navercorp.nng.android.core.api.entity.JackpotResponse
import core.api.ApiGroupType
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

object JackpotApi : ApiDefinition<JackpotApi.JackpotService> {

	override fun getProtocol(): ApiProtocol {
		return ApiProtocol.HTTPS
	}

	override fun getGroup(): ApiGroupType {
		return ApiGroup.JACKPOT
	}

	override fun getServiceClass(): Class<JackpotService> {
		return JackpotService::class.java
	}

	interface JackpotService {
		/**
		 * With encoded = true, apiMode is inserted into the path verbatim, so a value containing
		 * '/' stays a path separator instead of being escaped to %2F.
		 */
		@POST("/jackpotlog{apiMode}/v1/logs")
		fun postJackpotLog(@Path(value = "apiMode", encoded = true) apiMode: String, @Body jackpotBody: JackpotBody): ApiCall<JackpotResponse>
	}
}
