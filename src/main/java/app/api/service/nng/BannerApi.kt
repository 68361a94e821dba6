/*
 * An ApiDefinition for lounge banner and downtime lookups over HTTPS in the NNG_API group. Both
 * use the v2 nng_main_sdk lounge path.
 */
package app.api.service.nng

import app.api.ApiCall
import app.api.ApiGroup
import com.navercorp.nng.android.sdk.api.entity.banner.BannerResponse
import core.api.ApiGroupType
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import retrofit2.http.GET
import retrofit2.http.Path

object BannerApi : ApiDefinition<BannerApi.BannerService> {

	override fun getProtocol(): ApiProtocol {
		return ApiProtocol.HTTPS
	}

	override fun getGroup(): ApiGroupType {
		return ApiGroup.NNG_API
	}

	override fun getServiceClass(): Class<BannerService> {
		return BannerService::class.java
	}

	interface BannerService {
		@GET("/nng_main_sdk/nng_main_sdk/sdk/v2/lounges/{loungeId}/banners")
		fun getBanners(@Path("loungeId") loungeId: String?): ApiCall<BannerResponse>

		/**
		 * Downtime is parsed into the same BannerResponse model as banners, so both endpoints must
		 * share one response shape.
		 */
		@GET("/nng_main_sdk/nng_main_sdk/sdk/v2/lounges/{loungeId}/downtime")
		fun getDowntime(@Path("loungeId") loungeId: String?): ApiCall<BannerResponse>
	}
}
