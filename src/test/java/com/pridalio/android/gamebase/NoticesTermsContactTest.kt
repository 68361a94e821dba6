/*
 * Tests image notices, terms and the customer-service contact page. setUp calls loginAlice with
 * launching data whose customerService block has type GAMEBASE, a help URL with its own lang
 * query, a serviceId and a reserved value. TermsAndNoticesStandIn publishes notices and terms on
 * the same server and records agreements per member. closed collects every close or error
 * callback, and null means a normal close. Views open either as dialogs on host or as activities
 * started for a result, which startedWebView and returnResult pick up and finish.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.contact.ContactManager
import com.pridalio.android.gamebase.server.GameBackendStandIn
import com.pridalio.android.gamebase.server.TermsAndNoticesStandIn
import com.pridalio.android.gamebase.terms.TermsManager
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class NoticesTermsContactTest {
    private val server = GameBackendStandIn()
    private val apis = TermsAndNoticesStandIn(server)
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val closed = CopyOnWriteArrayList<GamebaseException?>()

    @Before
    fun setUp() {
        val customerService = JSONObject().put("type", "GAMEBASE").put("url", "https://cs.test/help?lang=en")
            .put("serviceId", "svc-1").put("reserved", "r-1")
        loginAlice(server, host, launchingJson().put("customerService", customerService))
    }

    @After
    fun tearDown() {
        LaunchingManager.instance.clearListeners()
        server.close()
    }

    /**
     * The notice dialog's content root holds the WebView as its first child.
     */
    private fun noticeView(): WebView =
        (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!).getChildAt(0) as WebView

    @Test
    fun imageNoticesShowSendEventsAndClose() {
        // A notice with an image and a link using the game's own scheme.
        apis.addImageNotice("https://img.test/1.png", "mygame://event/1")
        val events = CopyOnWriteArrayList<String?>()
        val requester = ImageNoticeRequester(WebSocketClient.getInstance())

        requester.requestImageNoticeInfo(host, null, { closed.add(it) }, { event, _ -> events.add(event) })
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        val view = noticeView()
        assertTrue(shadowOf(view).lastLoadDataWithBaseURL.data.contains("https://img.test/1.png"))

        @Suppress("DEPRECATION")
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "mygame://event/1"))
        assertEquals(listOf("mygame://event/1"), events)

        // Closing runs the close callback with a null error once the main looper has run.
        requester.closeImageNotice(host)
        idleMain()
        assertEquals(listOf<GamebaseException?>(null), closed)
    }

    @Test
    fun noImageNoticeGivesNullAndServerRefusalGivesError() {
        val requester = ImageNoticeRequester(WebSocketClient.getInstance())
        requester.requestImageNoticeInfo(host, null, { closed.add(it) }, null)
        awaitMain { closed.isNotEmpty() }
        assertNull(closed.single())
        assertNull(ShadowDialog.getLatestDialog())

        // After the ban, the server refuses the request, and the error code is BANNED_MEMBER.
        server.banMember("alice")
        requester.requestImageNoticeInfo(host, null, { closed.add(it) }, null)
        awaitMain { closed.size == 2 }
        assertEquals(com.pridalio.android.gamebase.base.GamebaseError.BANNED_MEMBER, closed[1]!!.code)
    }

    @Test
    fun termsQueryAndUpdateAgainstServer() {
        // Terms 7, version 2.0: content 11 "Service" is required (true) and content 12 "Marketing"
        // is optional (false).
        apis.publishTerms(7, "2.0", Triple(11, "Service", true), Triple(12, "Marketing", false))
        val queried = CopyOnWriteArrayList<GamebaseQueryTermsResult?>()
        TermsManager.instance.queryTerms(host) { result, _ -> queried.add(result) }
        awaitMain { queried.isNotEmpty() }
        // Nothing is agreed before the first update.
        assertEquals(listOf(11 to false, 12 to false), queried[0]!!.contents!!.map { it.termsContentSeq to it.agreed })

        // Agreeing only to optional content 12 is accepted, and the server records {12} for alice.
        val update = GamebaseUpdateTermsConfiguration(7, "2.0", listOf(GamebaseUpdateTermsConfiguration.Content(12, true)))
        TermsManager.instance.updateTerms(host, update) { closed.add(it) }
        awaitMain { closed.isNotEmpty() }
        assertNull(closed.single())
        assertEquals(setOf(12), apis.agreedBy("alice"))

        TermsManager.instance.queryTerms(host) { result, _ -> queried.add(result) }
        awaitMain { queried.size == 2 }
        // A fresh query reflects the stored agreement: 11 not agreed, 12 agreed.
        assertEquals(listOf(false, true), queried[1]!!.contents!!.map { it.agreed })
    }

    @Test
    fun termsViewSendsAgreementOnlyWithRequiredContents() {
        apis.publishTerms(7, "2.0", Triple(11, "Service", true), Triple(12, "Marketing", false))
        val results = CopyOnWriteArrayList<Pair<GamebaseDataContainer?, GamebaseException?>>()
        // The terms view opens as an activity started for a result, with the terms HTML loaded
        // into its WebView.
        TermsManager.instance.showTermsView(host, null) { data, e -> results.add(data to e) }
        awaitMain { shadowOf(host).peekNextStartedActivityForResult() != null }
        val web = startedWebView(host)
        assertTrue(TermsManager.instance.isShowingTermsView())
        assertTrue(shadowOf(web.webView).lastLoadDataWithBaseURL.data.contains("Marketing"))

        // agreed=12 lacks required content 11, so the URL is consumed but the view stays open and
        // nothing is sent.
        assertTrue(web.navigate("gamebase://termsclose?agreed=12"))
        assertFalse(web.isFinishing)

        // agreed=11 covers the required content, so the agreement is sent, the server records {11}
        // and the callback data lists 11 as agreed.
        assertTrue(web.navigate("gamebase://termsclose?agreed=11"))
        awaitMain { results.isNotEmpty() }
        assertNull(results.single().second)
        assertTrue(results.single().first!!.data!!.contains("\"termsContentSeq\":11,\"agreed\":true"))
        assertEquals(setOf(11), apis.agreedBy("alice"))
        // Returning the activity result ends the terms view without a second callback.
        returnResult(web)
        assertFalse(TermsManager.instance.isShowingTermsView())
        assertEquals(1, results.size)
    }

    @Test
    fun contactUrlCarriesParametersAndOpensInWebView() {
        val urls = CopyOnWriteArrayList<String?>()
        // The URL keeps its own lang query and adds clientVersion plus the configuration's map as
        // JSON in extraData; the callback runs before the call returns.
        ContactManager.instance.requestContactURL(ContactConfiguration(mapOf("level" to 3))) { url, _ -> urls.add(url) }
        val url = Uri.parse(urls.single())
        assertEquals("https://cs.test/help", url.scheme + "://" + url.authority + url.path)
        assertEquals("en", url.getQueryParameter("lang"))
        assertEquals("1.0.0", url.getQueryParameter("clientVersion"))
        assertEquals("{\"level\":3}", url.getQueryParameter("extraData"))

        // With a null configuration, the opened page gets clientVersion but no extraData.
        ContactManager.instance.openContact(host, null) { closed.add(it) }
        val web = startedWebView(host)
        assertEquals(Uri.parse(shadowOf(web.webView).lastLoadedUrl).getQueryParameter("extraData"), null)
        assertEquals("1.0.0", Uri.parse(shadowOf(web.webView).lastLoadedUrl).getQueryParameter("clientVersion"))

        // The page's own contact command opens the contact page in place of the current one.
        assertTrue(web.navigate("gamebase://opencontact"))
        // The first openContact callback ends with code 7004 when its view is replaced.
        val contactAgain = startedWebView(host)
        assertEquals(7004, closed.single()!!.code)
        // Closes the second contact view and returns its result so no activity is left pending.
        WebViewManager.instance.closeWebView(host)
        returnResult(contactAgain)
    }

    /**
     * Launches again with popups off so the new customerService block replaces the current one.
     */
    private fun relaunchWithContact(customerService: JSONObject) {
        server.registerApp(APP_ID, launchingJson().put("customerService", customerService))
        val launched = CopyOnWriteArrayList<Any?>()
        LaunchingManager.instance.initialize(false)
        LaunchingManager.instance.startLaunching(host) { info, _ -> launched.add(info) }
        awaitMain { launched.isNotEmpty() }
    }

    @Test
    fun contactUrlRulesPerType() {
        val results = CopyOnWriteArrayList<Pair<String?, GamebaseException?>>()
        // A CUSTOM URL is returned unchanged, with no error and no added parameters.
        relaunchWithContact(JSONObject().put("type", "CUSTOM").put("url", "https://game.test/cs"))
        ContactManager.instance.requestContactURL(null) { url, e -> results.add(url to e) }
        assertEquals("https://game.test/cs" to null, results[0])

        // GAMEBASE without serviceId and reserved gives CONTACT_NOT_AVAILABLE; the check follows
        // at results[1] after the next relaunch.
        relaunchWithContact(JSONObject().put("type", "GAMEBASE").put("url", "https://cs.test/help"))
        ContactManager.instance.requestContactURL(null) { url, e -> results.add(url to e) }
        relaunchWithContact(JSONObject().put("type", "NONE").put("url", "https://cs.test/help"))
        // With type NONE, openContact fails with CONTACT_NOT_AVAILABLE and starts no activity.
        ContactManager.instance.openContact(host, null) { closed.add(it) }
        assertNull(results[1].first)
        assertEquals(ContactManager.CONTACT_NOT_AVAILABLE, results[1].second!!.code)
        assertEquals(ContactManager.CONTACT_NOT_AVAILABLE, closed.single()!!.code)
        assertNull(shadowOf(host).nextStartedActivityForResult)
    }
}
