/*
 * Community endpoints over HTTPS in the NNG_API group, in two path families: nng_naver_sdk for the
 * plain methods and nng_main_sdk for the V2 and remaining methods. CommunityRepository calls
 * getBoards when the user is logged in through Naver and getBoardsV2 otherwise, so paired methods
 * must keep matching parameters and return types.
 */
package app.api.service.nng

import app.api.ApiCall
import app.api.ApiGroup
import com.navercorp.nng.android.sdk.api.entity.community.BoardAuthority
import com.navercorp.nng.android.sdk.api.entity.community.Boards
import com.navercorp.nng.android.sdk.api.entity.community.FeedId
import com.navercorp.nng.android.sdk.api.entity.community.FeedSimpleWriteParam
import com.navercorp.nng.android.sdk.api.entity.community.FeedWriteResponse
import com.navercorp.nng.android.sdk.api.entity.community.Feeds
import core.api.ApiGroupType
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

object CommunityApi : ApiDefinition<CommunityApi.CommunityService> {

	override fun getProtocol(): ApiProtocol {
		return ApiProtocol.HTTPS
	}

	override fun getGroup(): ApiGroupType {
		return ApiGroup.NNG_API
	}

	override fun getServiceClass(): Class<CommunityService> {
		return CommunityService::class.java
	}

	interface CommunityService {
		@GET("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/{loungeId}/boards")
		fun getBoards(
			@Path("loungeId") loungeId: String?
		):ApiCall<Boards>

		/**
		 * boardId is always sent, while a null orderType is omitted. For example, ("L", 3,
		 * "recent", mapOf("size" to "20")) requests
		 * .../lounges/L/feeds?boardId=3&orderType=recent&size=20. Retrofit rejects a null QueryMap
		 * even though the type here allows it.
		 */
		@GET("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/{loungeId}/feeds")
		fun getFeeds(
			@Path("loungeId") loungeId: String?, @Query("boardId") boardId: Int,
			@Query("orderType") orderType: String?, @QueryMap params: Map<String, String>?
		):ApiCall<Feeds>

		@POST("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/{loungeId}/feeds")
		fun writeFeed(@Path("loungeId") loungeId: String?, @Body feed: FeedSimpleWriteParam?):ApiCall<FeedWriteResponse>

		/**
		 * Looks up the feedId for a tempFeedId through the nng_main/v1/community path, which is
		 * unlike the sdk/v1 paths around it.
		 */
		@GET("/nng_main_sdk/nng_main_sdk/nng_main/v1/community/lounge/{loungeId}/tempFeed/{tempFeedId}/feedId")
		fun getFeedId(
			@Path("loungeId") loungeId: String?,
			@Path("tempFeedId") tempFeedId: Long
		):ApiCall<FeedId>


        /**
         * Used when the user is not logged in through Naver.
         */
        @GET("/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/{loungeId}/boards")
        fun getBoardsV2(@Path("loungeId") loungeId: String?): ApiCall<Boards>

        /**
         * Unlike getFeeds, params is non-null here, so callers with no extra filters pass an empty
         * map.
         */
        @GET("/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/{loungeId}/feeds")
        fun getFeedsV2(
                @Path("loungeId") loungeId: String?, @Query("boardId") boardId: Int,
                @Query("orderType") orderType: String?, @QueryMap params: Map<String, String>
        ):ApiCall<Feeds>

        /**
         * Fetches board authority for a single feed, keyed by both lounge and feed id.
         */
        @GET("/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/{loungeId}/feeds/{feedId}/board-authority")
        fun getBoardAuthority(
                @Path("loungeId") loungeId: String?,
                @Path("feedId") feedId: Long
        ):ApiCall<BoardAuthority>


    }
}
