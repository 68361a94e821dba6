/*
 * Drives NNGLink's public calls inside a Robolectric host Activity, against SignInServer and
 * LoungeApiServer started on local addresses. setUp points the "nid.oauth.url" property and every
 * ApiGroup's "lounge.api.real" property at those servers before initModule is called, then
 * registers a listener that appends each event it hears to heard. Much of the work finishes on
 * other threads and posts back to the main looper, so until keeps idling that looper while it
 * polls. tearDown resets the static state in NngSdkConfig, ScreenShotDetector, AppState and the
 * login manager, because that state outlives each test instance.
 */
package com.navercorp.nng.android.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.database.MatrixCursor
import android.os.Looper
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import app.AppState
import app.api.ApiGroup
import app.api.LoungeApiServer
import app.config.NngSdkConfig
import app.config.platform.SdkPlatform
import app.ui.overlay.WebActivity
import app.api.service.nng.CommunityApi
import network.ApiServiceFactory
import com.navercorp.navergamesdk.nidadapter.NaverLoginApi
import com.navercorp.nid.oauth.network.SignInServer
import java.io.ByteArrayInputStream
import lounge.sdk.internal.core.feature.util.screenshot.ScreenShotDetector
import oauth.login.sdk.OAuthLoginManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NNGLinkTest {
    private val signIn = SignInServer("client-1", "secret-1")
    /**
     * A linked map keeps the boards in order, 3 then 5. A feed written without a board goes to
     * board 3, the first entry.
     */
    private val lounge = LoungeApiServer(signIn, "client-1", "lounge-1", "Test lounge", linkedMapOf(3 to "Free", 5 to "News"))
    private lateinit var address: String
    private lateinit var host: ActivityController<Activity>
    private lateinit var activity: Activity
    /**
     * The listener events in the order they arrived, for example "loaded", "unloaded" or "posted
     * 5".
     */
    private val heard = ArrayList<String>()

    @Before
    fun setUp() {
        System.setProperty("nid.oauth.url", signIn.start())
        address = lounge.start()
        ApiGroup.values().forEach { System.setProperty("lounge.api.real.$it", address) }
        host = Robolectric.buildActivity(Activity::class.java).setup()
        activity = host.get()
        // The spaces and the tab are there to check trimming: the stored credentials must be
        // exactly "lounge-1", "client-1" and "secret-1".
        NNGLink.initModule(activity, " lounge-1 ", " client-1 ", "\tsecret-1 ")
        NNGLink.setSdkLoadListener(object : NNGCallbackListener {
            override fun onSdkLoaded() { heard.add("loaded") }
            override fun onSdkUnloaded() { heard.add("unloaded") }
            override fun onFeedPosted(boardId: Int) { heard.add("posted $boardId") }
        })
        idle()
    }

    @After
    fun tearDown() {
        // Runs the host through its whole lifecycle, so lifecycle-driven state such as the
        // screenshot observer is released too.
        host.pause().stop().destroy()
        OAuthLoginManager.logout()
        NngSdkConfig.pendingGameId = null
        NngSdkConfig.credentials.initialized = false
        ScreenShotDetector.enabled = false
        ScreenShotDetector.observer = null
        ScreenShotDetector.dialog = null
        AppState.callbackListener = null
        AppState.isActivityStarted = false
        lounge.shutdown()
        signIn.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls done for up to 10 seconds and throws IllegalStateException("timed out") after that.
     * Each round idles the main looper so posted callbacks run, then sleeps 5 ms to give other
     * threads time.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(5)
        }
    }

    private fun login() {
        var result = false
        // result is set only by the callback. If login reports false, until times out.
        NaverLoginApi.loginIfNeeded(activity) { result = it }
        until { result }
    }

    /** The next screen the SDK opened over the host, waiting for it. */
    private fun opened(): Intent {
        // peek leaves the intent in place, and nextStartedActivity then takes it. A later
        // assertNull therefore sees only screens opened after this one.
        until { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun assertOpensPage(path: String) {
        val intent = opened()
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        assertEquals("url", intent.getStringExtra("TYPE"))
        // The page URL is the lounge address with the path appended, for example address +
        // "sdk_lounge/lounge-1/board/5".
        assertEquals(address + path, intent.getStringExtra("URL"))
    }

    @Test
    fun initModuleStoresTrimmedCredentialsInitialisesLoginAndSendsInitTracking() {
        assertTrue(NNGLink.checkInitialized())
        assertEquals("1.3.3", NNGLink.getSdkVersionName())
        val client = NngSdkConfig.credentials.getCredentials(SdkPlatform.NNG)
        assertEquals(listOf("lounge-1", "client-1", "secret-1"), listOf(client.platformId, client.clientId, client.clientSecret))
        assertEquals(com.navercorp.nid.oauth.OAuthTokenStore.getClientId(), "client-1")
        // The init event reaches the lounge asynchronously, so the test waits for it.
        until { lounge.analyticsEvents.isNotEmpty() }
        val event = lounge.analyticsEvents[0]
        assertEquals("init", event.get("eventName").asString)
        assertEquals("lounge-1", event.getAsJsonObject("params").get("lounge_id").asString)
    }

    @Test
    fun startHomeLogsInFirstThenOpensTheLoungeHome() {
        assertFalse(NaverLoginApi.isLoggedIn(activity))
        NNGLink.startHome(activity)
        assertOpensPage("sdkDetail")
        assertTrue(NaverLoginApi.isLoggedIn(activity))
        // The home page opens only after login has completed, which took two requests to the
        // sign-in server.
        assertEquals(2, signIn.requestCount)
    }

    @Test
    fun startHomeOpensNothingWhenLoginIsRefused() {
        signIn.cancelLogin = true
        NNGLink.startHome(activity)
        // Waits for the refused login request, then spends about 200 ms idling so that any late
        // callback has time to open a screen.
        until { signIn.requestCount == 1 }
        repeat(20) { idle(); Thread.sleep(10) }
        assertFalse(NaverLoginApi.isLoggedIn(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startBoardOpensTheBoardPage() {
        NNGLink.startBoard(activity, 5)
        assertOpensPage("sdk_lounge/lounge-1/board/5")
    }

    @Test
    fun startFeedOpensTheFeedAndLooksTemporaryIdsUp() {
        login()
        // With false, 7 is used directly as the feed id. With true, the id is looked up at the
        // lounge: 900 resolves to the feedId returned by addTempFeed, and 901 is unknown, so a "No
        // feed 901" toast appears and no screen opens.
        NNGLink.startFeed(activity, 7, false)
        assertOpensPage("sdk_lounge/lounge-1/board/detail/7")

        val feedId = lounge.addTempFeed(900, 3, "from the web")
        NNGLink.startFeed(activity, 900, true)
        assertOpensPage("sdk_lounge/lounge-1/board/detail/$feedId")

        NNGLink.startFeed(activity, 901, true)
        until { ShadowToast.getTextOfLatestToast() == "No feed 901" }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startSorryShowsTheDowntimeNoticeOrReportsTheFailure() {
        login()
        // With downtime set, startSorry opens a screen of TYPE "text" that carries the notice.
        lounge.downtime = "Back at 10:00"
        NNGLink.startSorry(activity)
        val intent = opened()
        assertEquals("text", intent.getStringExtra("TYPE"))
        assertEquals("Back at 10:00", intent.getStringExtra("TEXT"))

        // Once the lounge is down, the failure is only logged under "ApiCallExceptionHandler" and
        // no screen opens.
        lounge.shutdown()
        NNGLink.startSorry(activity)
        until { ShadowLog.getLogsForTag("ApiCallExceptionHandler").isNotEmpty() }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Waits for the write dialog, then walks its views depth-first and collects each EditText's
     * text in order. For writeFeed(activity, 5, "Hello", null, image) this gives ["Hello", ""].
     */
    private fun writeScreen(): Pair<AlertDialog, List<String>> {
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = ArrayList<String>()
        fun collect(view: View) {
            if (view is EditText) fields.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        return dialog to fields
    }

    /** The lounge's requests up to the posted feed: method and path, body. */
    private fun sentUntilFeedPost(): List<Pair<String, String>> {
        val requests = ArrayList<Pair<String, String>>()
        // Takes requests one at a time until the last one is a POST ending in "/feeds", then keeps
        // only the POSTs under "/nng_main_sdk". A post with a photo gives two entries: the upload
        // and the feed.
        while (requests.lastOrNull()?.first?.let { it.startsWith("POST") && it.endsWith("/feeds") } != true) {
            val request = lounge.takeRequest()
            requests.add(request.method + " " + request.requestUrl!!.encodedPath() to request.body.readUtf8())
        }
        return requests.filter { it.first.startsWith("POST /nng_main_sdk") }
    }

    /**
     * Reads the board back through the SDK's own CommunityApi. execute() is synchronous.
     */
    private fun titlesOnBoard(boardId: Int) = ApiServiceFactory.getInstance().create(CommunityApi)
        .getFeedsV2("lounge-1", boardId, null, emptyMap()).execute().content.map { it.title }

    @Test
    fun writeFeedOpensPrefilledAndPostsTheFeedWithItsPhoto() {
        val image = Uri.parse("content://media/external/images/media/12")
        // Registers bytes for the image URI, so the SDK's read of the photo returns "PNGDATA". The
        // upload check below looks for those bytes in the request body.
        shadowOf(activity.contentResolver).registerInputStream(image, ByteArrayInputStream("PNGDATA".toByteArray()))
        NNGLink.writeFeed(activity, 5, "Hello", null, image.toString())
        val (dialog, fields) = writeScreen()
        assertEquals(listOf("Hello", ""), fields)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { heard.contains("posted 5") }
        val sent = sentUntilFeedPost()
        assertEquals(2, sent.size)
        assertTrue(sent[0].first.endsWith("/photo/upload") && sent[0].second.contains("PNGDATA"))
        assertEquals(listOf("Hello"), titlesOnBoard(5))
    }

    @Test
    fun writeFeedWithoutBoardWritesOnTheFirstBoardWithoutPhoto() {
        // With no board given, the feed goes to board 3, the first board. With no photo, the only
        // POST is the feed itself.
        NNGLink.writeFeed(activity)
        val (dialog, fields) = writeScreen()
        assertEquals(listOf("", ""), fields)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { heard.contains("posted 3") }
        assertEquals(1, sentUntilFeedPost().size)
        assertEquals(listOf(""), titlesOnBoard(3))
    }

    @Test
    fun aRefusedPostIsReportedAndNotAnnounced() {
        // Board 99 does not exist on the lounge. The refusal appears as a toast, and heard stays
        // empty: onFeedPosted is never called, and no screen opened to be reported as loaded.
        NNGLink.writeFeed(activity, 99, "Lost", "nowhere", null)
        writeScreen().first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == "No board 99" }
        assertEquals(listOf<String>(), heard)
    }

    @Test
    fun putGameIdSendsAtOnceWhenLoggedInAndKeepsItUntilLoginOtherwise() {
        // When nobody is logged in, the id is only kept in pendingGameId. Login sends it and
        // clears it. Once logged in, a new id is sent straight away.
        NNGLink.putGameId(activity, "g-1")
        assertEquals("g-1", NngSdkConfig.pendingGameId)
        assertTrue(lounge.gameUsers.isEmpty())
        login()
        until { lounge.gameUsers == listOf("g-1") && NngSdkConfig.pendingGameId == null }

        NNGLink.putGameId(activity, "g-2")
        until { lounge.gameUsers == listOf("g-1", "g-2") }
    }

    /**
     * Opens the screen from the last started intent and takes it through to destroy, leaving a
     * session with no screen open.
     */
    private fun closedScreen() = Robolectric.buildActivity(WebActivity::class.java, opened()).setup().pause().stop().destroy()

    @Test
    fun putGameIdSendsWithTheTokenWhenNoScreenIsOpen() {
        NNGLink.startHome(activity)
        closedScreen()
        NNGLink.putGameId(activity, "g-3")
        until { lounge.gameUsers == listOf("g-3") }
    }

    @Test
    fun listenerHearsTheScreenComeAndGoAndFinishSdkClosesIt() {
        NNGLink.startHome(activity)
        val web = Robolectric.buildActivity(WebActivity::class.java, opened()).setup()
        // "loaded" is heard when the web screen is set up. finishSdk only marks it finishing, and
        // "unloaded" follows once it is destroyed.
        assertEquals(listOf("loaded"), heard)
        NNGLink.finishSdk()
        assertTrue(web.get().isFinishing)
        web.pause().stop().destroy()
        assertEquals(listOf("loaded", "unloaded"), heard)
    }

    @Test
    fun logoutAndCountryCode() {
        login()
        NNGLink.logout(activity)
        assertFalse(NaverLoginApi.isLoggedIn(activity))

        val telephony = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setSimCountryIso("kr")
        // While the credentials are initialised the result is "US" even though the SIM says "kr".
        // Once they are marked uninitialised it is "KR", from the SIM.
        assertEquals("US", NNGLink.getCountryCode(activity))
        NngSdkConfig.credentials.initialized = false
        assertEquals("KR", NNGLink.getCountryCode(activity))
    }

    @Test
    fun screenShotDetectorOffersToPostNewScreenshotsWhileEnabledAndInForeground() {
        // Registers MediaProvider under the MediaStore authority, so the detector's query of a
        // changed image gets the single row it returns.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val shot = Uri.parse("content://media/external/images/media/31")
        activity.contentResolver.notifyChange(shot, null)
        idle()
        // Before the detector is enabled, a media change produces no dialog.
        assertNull(ScreenShotDetector.dialog)

        NNGLink.enableScreenShotDetector(true)
        NNGLink.initLifecycleTracker(activity)
        activity.contentResolver.notifyChange(shot, null)
        idle()
        val dialog = ScreenShotDetector.dialog!!
        assertTrue(dialog.isShowing)

        // Pausing and stopping the host removes the observer and dismisses the dialog.
        host.pause().stop()
        assertNull(ScreenShotDetector.observer)
        assertFalse(dialog.isShowing)
    }

    /**
     * Reports a change for media id 32, idles, and returns whatever dialog the detector now holds,
     * which may be one it showed earlier.
     */
    private fun screenshot(): Dialog? {
        activity.contentResolver.notifyChange(Uri.parse("content://media/external/images/media/32"), null)
        idle()
        return ScreenShotDetector.dialog
    }

    @Test
    fun screenShotSwitchTakesEffectAfterInitModule() {
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        NNGLink.enableScreenShotDetector(true)
        val dialog = screenshot()!!
        NNGLink.enableScreenShotDetector(false)
        // assertSame shows that the change reported after disabling did not replace the dialog
        // from the earlier one.
        assertSame(dialog, screenshot())
    }

    @Test
    fun finishSdkAfterTheScreenClosedStopsScreenshotDetection() {
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        NNGLink.enableScreenShotDetector(true)
        NNGLink.startHome(activity)
        closedScreen()
        NNGLink.finishSdk()
        // After the screen has closed and finishSdk has run, a new screenshot brings no dialog.
        assertNull(screenshot())
    }
}

/**
 * Answers every query with a single row, whatever the URI or selection. Its two values fill the
 * requested columns in order, so MatrixCursor.addRow throws unless exactly two columns are asked
 * for. Writes do nothing.
 */
class MediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("Screenshot_20261218.png", "Pictures/Screenshots/")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
