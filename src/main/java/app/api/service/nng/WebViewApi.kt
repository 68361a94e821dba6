/*
 * An ApiDefinition for lounge web pages in the NNG_WEB group over HTTPS. Its methods return
 * WebViewCall instead of ApiCall, which CommunityRepository.openBoardWebView hands back unchanged.
 */
package app.api.service.nng

import app.api.ApiGroup
import com.navercorp.nng.android.core.api.entity.WebViewCall
import core.api.ApiGroupType
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import retrofit2.http.GET
import retrofit2.http.Path

object WebViewApi : ApiDefinition<WebViewApi.WebViewService> {

	override fun getProtocol(): ApiProtocol {
		return ApiProtocol.HTTPS
	}

	override fun getGroup(): ApiGroupType {
		return ApiGroup.NNG_WEB
	}

	override fun getServiceClass(): Class<WebViewService> {
		return WebViewService::class.java
	}

	interface WebViewService {
        /**
         * Both ids fill path segments; feedId is a Long, so it is written as a plain decimal
         * number.
         */
        @GET("/sdk_lounge/{loungeId}/board/detail/{feedId}")
        fun getBoardDetail(
                @Path("loungeId") loungeId: String?, @Path("feedId") feedId: Long
        ): WebViewCall

        /**
         * Takes no parameters, so every call targets the same fixed path.
         */
        @GET("/sdkDetail")
        fun getSdkDetail(): WebViewCall

        /**
         * One board's page of the lounge.
         */
        @GET("/sdk_lounge/{loungeId}/board/{boardId}")
        fun getBoard(
                @Path("loungeId") loungeId: String?, @Path("boardId") boardId: Int
        ): WebViewCall
    }
}
