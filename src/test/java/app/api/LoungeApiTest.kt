/*
 * Runs the API layer against the lounge server held by standIns and checks several behaviours.
 * Every service answers through ApiServiceFactory, and the request headers and signature are
 * checked. Result-typed calls carry either the body or the failure. Content uploads close their
 * stream, and the board endpoint follows the login state. Error handling toasts and logs in again.
 * The helper result gives either a call's body or the exception it failed with, which is why the
 * tests cast its value to either kind. Each test gets its own standIns, which stop shuts down
 * after the test.
 */
package app.api

import android.net.Uri
import app.api.LoungeStandIns.Companion.LOUNGE_ID
import app.api.LoungeStandIns.Companion.await
import app.api.LoungeStandIns.Companion.result
import app.api.client.ContentUriRequestBody
import app.api.error.ApiErrorHandler
import app.api.error.ErrorMessageException
import app.api.error.ErrorResponseException
import app.api.repository.CommunityRepository
import app.api.service.JackpotApi
import app.api.service.nng.BannerApi
import app.api.service.nng.CommunityApi
import app.api.service.nng.LoungeApi
import app.api.service.nng.NngAnalyticsApi
import app.api.service.nng.PhotoApi
import app.api.service.nng.WebViewApi
import com.navercorp.navergamesdk.nidadapter.NaverLoginApi
import com.navercorp.nng.android.core.api.entity.JackpotBody
import com.navercorp.nng.android.core.api.entity.JackpotResponse
import com.navercorp.nng.android.sdk.api.entity.banner.BannerResponse
import com.navercorp.nng.android.sdk.api.entity.community.BoardAuthority
import com.navercorp.nng.android.sdk.api.entity.community.Boards
import com.navercorp.nng.android.sdk.api.entity.community.FeedId
import com.navercorp.nng.android.sdk.api.entity.community.FeedSimpleWriteParam
import com.navercorp.nng.android.sdk.api.entity.community.FeedWriteResponse
import com.navercorp.nng.android.sdk.api.entity.community.Feeds
import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam
import com.navercorp.nng.android.sdk.api.entity.community.SimpleLounge
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import com.navercorp.nng.android.sdk.api.entity.photo.PhotoUploadResponse
import core.api.ApiGroupType
import core.api.ApiProtocol
import core.api.definition.ApiDefinition
import java.io.ByteArrayInputStream
import java.io.File
import network.ApiServiceFactory
import okhttp3.MultipartBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Robolectric supplies the Android classes the tests reach: the activity, its content resolver
 * shadow and the toast shadow.
 */
@RunWith(RobolectricTestRunner::class)
class LoungeApiTest {
    private val standIns = LoungeStandIns()
    private val lounge = standIns.lounge
    /**
     * The factory is the process-wide singleton. Its OkHttp clients are cached per module, so they
     * are shared across tests.
     */
    private val factory = ApiServiceFactory.getInstance()

    @After
    fun stop() = standIns.stop()

    @Test
    fun everyServiceAnswersThroughApiCall() {
        // The user is logged in first, so the checked request carries a bearer token taken from
        // NaverLoginApi.
        standIns.login()
        val community = factory.create(CommunityApi)
        val boards = result(community.getBoards(LOUNGE_ID)) as Boards
        assertEquals(listOf(1, 2), boards.boards.map { it.boardId })
        // The server hands back recorded requests oldest first, so these header checks are made on
        // the getBoards request.
        val request = lounge.takeRequest()
        assertEquals(LoungeStandIns.CLIENT_ID, request.getHeader("X-Naver-Client-Id"))
        assertEquals(LoungeStandIns.CLIENT_SECRET, request.getHeader("X-Naver-Client-Secret"))
        assertEquals("Bearer " + NaverLoginApi.getAccessToken(standIns.activity), request.getHeader("Authorization"))
        assertTrue(request.getHeader("User-Agent")!!.endsWith("NAVER(client; glink; 100; 1.3.3)"))
        // A non-empty "sig" query parameter shows that the request was signed.
        assertTrue(request.requestUrl.queryParameter("sig")!!.isNotEmpty())

        // A feed written to board 2 must be the single feed that board 2 then lists, with the same
        // id and text and a total count of 1.
        val written = result(community.writeFeed(LOUNGE_ID, FeedSimpleWriteParam(2, "Hi", "first", null))) as FeedWriteResponse
        val feeds = result(community.getFeeds(LOUNGE_ID, 2, null, mapOf("size" to "10"))) as Feeds
        assertEquals(written.feedId, feeds.content.single().feedId)
        assertEquals("first", feeds.content.single().contents!!.text)
        assertEquals(1, feeds.paging!!.totalCount)
        assertEquals(1, (result(community.getFeedsV2(LOUNGE_ID, 2, "recent", emptyMap())) as Feeds).content.size)
        assertEquals(2, (result(community.getBoardsV2(LOUNGE_ID)) as Boards).boards.size)
        // The server maps temporary id 900 to a real feed id. getFeedId must resolve 900 to that
        // id, and the real feed must then be readable.
        val real = lounge.addTempFeed(900L, 1, "from web")
        assertEquals(real, (result(community.getFeedId(LOUNGE_ID, 900L)) as FeedId).feedId)
        assertTrue((result(community.getBoardAuthority(LOUNGE_ID, real)) as BoardAuthority).readable)

        val loungeApi = factory.create(LoungeApi)
        assertTrue((result(loungeApi.getMyUser(LOUNGE_ID)) as SimpleUser).memberId.startsWith("member-"))
        assertEquals("Test lounge", (result(loungeApi.getMyLounge(LOUNGE_ID)) as SimpleLounge).name)
        // joinGame answers without a body, so its result is null. The server records "hero-1" as a
        // game user.
        assertNull(result(loungeApi.joinGame(LOUNGE_ID, GameIdParam("hero-1"))))
        assertEquals(listOf("hero-1"), lounge.gameUsers)

        val banners = factory.create(BannerApi)
        assertEquals(listOf("Notice", "Free"), (result(banners.getBanners(LOUNGE_ID)) as BannerResponse).banners.map { it.title })
        // Setting a downtime on the server changes what getDowntime returns, to a single banner
        // with that title.
        lounge.downtime = "Maintenance"
        assertEquals("Maintenance", (result(banners.getDowntime(LOUNGE_ID)) as BannerResponse).banners.single().title)

        // Three bytes are written to a temp file and uploaded through a file URI. The response is
        // a list holding one PhotoUploadResponse.
        val file = File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val body = ContentUriRequestBody(standIns.activity.contentResolver, Uri.fromFile(file))
        val photos = result(factory.create(PhotoApi).uploadPhotos(MultipartBody.Part.createFormData("photo", "a.png", body)))
        assertTrue((photos as List<*>).single() is PhotoUploadResponse)

        val event = JackpotBody("init", mapOf("lounge_id" to LOUNGE_ID))
        assertNull(result(factory.create(NngAnalyticsApi).postAnalytics(event)))
        assertEquals("init", lounge.analyticsEvents.single().get("eventName").asString)
        // The empty mode string is what ApiEnvironment.apiMode gives for the "real" phase. The
        // server reports accepting 1 log.
        assertEquals(1, (result(factory.create(JackpotApi).postJackpotLog("", event)) as JackpotResponse).accepted)

        // getSdkDetail sends no request. It only builds the page URL, whose path ends in
        // "/sdkDetail".
        assertTrue(factory.create(WebViewApi).getSdkDetail().url.endsWith("/sdkDetail"))
    }

    /** The banners asked for as a Result, which holds the body or the failure. */
    private object ResultBannerApi : ApiDefinition<ResultBannerApi.Service> {
        override fun getProtocol() = ApiProtocol.HTTPS
        override fun getGroup(): ApiGroupType = ApiGroup.NNG_API
        override fun getServiceClass() = Service::class.java

        interface Service {
            @GET("/nng_main_sdk/nng_main_sdk/sdk/v2/lounges/{loungeId}/banners")
            fun getBanners(@Path("loungeId") loungeId: String?): ApiCall<Result<BannerResponse>>
        }
    }

    @Test
    fun resultCallsHoldTheBodyOrTheFailure() {
        val banners = result(factory.create(ResultBannerApi).getBanners(LOUNGE_ID)) as Result<*>
        assertEquals(listOf("Notice", "Free"), (banners.getOrThrow() as BannerResponse).banners.map { it.title })
        // An unknown lounge yields a 404. Here the failure is held inside the Result as an
        // ErrorMessageException, not given back as a bare exception.
        val missing = result(factory.create(ResultBannerApi).getBanners("nowhere")) as Result<*>
        assertEquals(404, (missing.exceptionOrNull() as ErrorMessageException).statusCode)
    }

    @Test
    fun contentUploadClosesTheStreamItRead() {
        val uri = Uri.parse("content://photos.test/1")
        var closed = false
        // The registered stream marks closed when close is called, so the test can see that
        // writeTo closed what it read.
        shadowOf(standIns.activity.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(byteArrayOf(1, 2, 3)) {
            override fun close() {
                closed = true
            }
        })
        val sink = Buffer()
        ContentUriRequestBody(standIns.activity.contentResolver, uri).writeTo(sink)
        // All 3 bytes must reach the sink, and the stream must be closed after that.
        assertEquals(3L, sink.size())
        assertTrue(closed)
    }

    @Test
    fun boardsFollowLoginStateAndBoardDetailOpensItsUrl() {
        val repository = CommunityRepository()
        assertEquals(2, (result(repository.fetchBoards(standIns.activity)) as Boards).boards.size)
        // Logged out, boards come from the nng_main_sdk path. After login, the next request must
        // use the nng_naver_sdk path.
        assertEquals("/nng_main_sdk/nng_main_sdk/sdk/v1/lounges/$LOUNGE_ID/boards", lounge.takeRequest().requestUrl.encodedPath())
        standIns.login()
        assertEquals(2, (result(repository.fetchBoards(standIns.activity)) as Boards).boards.size)
        assertEquals("/nng_main_sdk/nng_naver_sdk/sdk/v1/lounges/$LOUNGE_ID/boards", lounge.takeRequest().requestUrl.encodedPath())

        val page = repository.openBoardWebView(standIns.activity, 5L)
        // Opening the board detail for feed 5 gives a URL ending in the lounge's board detail path
        // for that id.
        assertTrue(page.url.endsWith("/sdk_lounge/$LOUNGE_ID/board/detail/5"))
    }

    @Test
    fun unauthorizedCallToastsAndLogsInAgain() {
        // Without a login, getMyUser fails with status 401. Handling that error shows the default
        // message toast and starts a login. await waits for the login to finish, after which the
        // same call returns a SimpleUser.
        val error = result(factory.create(LoungeApi).getMyUser(LOUNGE_ID)) as ErrorResponseException
        assertEquals(401, error.statusCode)
        ApiErrorHandler().handleException(error)
        await { NaverLoginApi.isLoggedIn(standIns.activity) }
        assertEquals(standIns.activity.getString(com.navercorp.nng.android.sdk.R.string.api_error_default_message), ShadowToast.getTextOfLatestToast())
        assertTrue(result(factory.create(LoungeApi).getMyUser(LOUNGE_ID)) is SimpleUser)
    }

    @Test
    fun errorBodyMessageIsShown() {
        // Feed 99 is unknown to the server, so the check fails with 404. The message in the error
        // body, "No feed 99", is what the toast shows once LoungeStandIns.idle has run.
        val error = result(factory.create(CommunityApi).getBoardAuthority(LOUNGE_ID, 99L)) as ErrorMessageException
        ApiErrorHandler().handleException(error)
        LoungeStandIns.idle()
        assertEquals(404, error.code)
        assertEquals("No feed 99", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun responseWithoutContentFails() {
        val bare = MockWebServer()
        bare.enqueue(MockResponse().setBody("{\"boards\":[]}"))
        bare.start()
        // Points the real-phase NNG_API address at this server. bare.url already contains "://",
        // so ApiServiceFactory uses it unchanged.
        System.setProperty("lounge.api.real.NNG_API", bare.url("/").toString())
        val outcome = result(factory.create(CommunityApi).getBoardsV2(LOUNGE_ID))
        bare.shutdown()
        // The exact class must be Exception, not a subclass. ApiErrorHandler then shows no toast
        // for it.
        assertEquals(Exception::class.java, outcome!!.javaClass)
        ApiErrorHandler().handleException(outcome as Exception)
        LoungeStandIns.idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
