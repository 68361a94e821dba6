/*
 * An ApiDefinition for a single analytics POST over HTTPS in the NNG_ANALYTICS_API group. It uses
 * the same JackpotBody payload as the jackpot log.
 */
package app.api.service.nng

import app.api.ApiCall
import app.api.ApiGroup
import com.navercorp.nng.android.core.api.entity.JackpotBody
import core.api.ApiGroupType
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import retrofit2.http.Body
import retrofit2.http.POST

object NngAnalyticsApi : ApiDefinition<NngAnalyticsApi.NngAnalyticsService> {

	override fun getProtocol(): ApiProtocol {
		return ApiProtocol.HTTPS
	}

	override fun getGroup(): ApiGroupType {
		return ApiGroup.NNG_ANALYTICS_API
	}

	override fun getServiceClass(): Class<NngAnalyticsService> {
		return NngAnalyticsService::class.java
	}

	interface NngAnalyticsService {
		/**
		 * The Void response means callers learn only whether the request succeeded; any body is
		 * ignored.
		 */
		@POST("/g/v1/nng")
		fun postAnalytics(@Body jackpotBody: JackpotBody): ApiCall<Void>
	}
}
