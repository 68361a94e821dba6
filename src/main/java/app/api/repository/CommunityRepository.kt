/*
 * Builds community calls and returns them to the caller: a board-list call whose endpoint depends
 * on Naver login state, and a webview call for one feed. Both use the NNG lounge id read from the
 * inherited config.
 */
package app.api.repository

import android.app.Activity
import android.content.Context
import app.api.ApiCall
import app.api.service.nng.CommunityApi
import app.api.service.nng.WebViewApi
import app.config.platform.SdkPlatform
import com.navercorp.navergamesdk.nidadapter.NaverLoginApi
import com.navercorp.nng.android.core.api.entity.WebViewCall
import com.navercorp.nng.android.sdk.api.entity.community.Boards
import network.ApiServiceFactory

class CommunityRepository : BaseApiService() {

	companion object {
	}

	/**
	 * The context is used only for the login check; both branches send the same loungeId.
	 */
	fun fetchBoards(context: Context) : ApiCall<Boards> {
		val communityApi =
			ApiServiceFactory.getInstance().create(CommunityApi)

		// 네이버 로그인 상태이면 getBoards, 아니면 getBoardsV2 를 사용
		return if (NaverLoginApi.isLoggedIn(context)) {
			communityApi.getBoards(
				loungeId = config.getPlatformConfig(SdkPlatform.NNG).loungeId
			)
		} else {
			communityApi.getBoardsV2(
				loungeId = config.getPlatformConfig(SdkPlatform.NNG).loungeId
			)
		}
	}

    /**
     * The result comes from WebViewApi, which sits in the NNG_WEB group rather than NNG_API.
     */
    fun openBoardWebView(activity: Activity, feedId: Long): WebViewCall {
        val api = ApiServiceFactory.getInstance().create(WebViewApi)

        return api.getBoardDetail(
            loungeId = config.getPlatformConfig(SdkPlatform.NNG).loungeId,
            feedId = feedId
        )
    }
}
