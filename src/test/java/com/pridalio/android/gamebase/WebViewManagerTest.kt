/*
 * Drives WebViewManager under Robolectric. showWebView either starts a GamebaseWebViewActivity for
 * result or, in popup style, adds a WebView to the host's content view. Each shown page ends with
 * one dismiss callback: null for a normal close, an exception for an error. Tests open a page with
 * show, act on the activity through clicks, navigate or the file chooser, then call returnResult.
 * returnResult passes the activity's result to the manager's onActivityResult, as a host would.
 * The dismissed list records every outcome in order.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.widget.TextView
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.R
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {
    /**
     * A real host activity; what it asks to start is read back through shadowOf(host).
     */
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = WebViewManager.instance
    /**
     * Holds each dismiss callback argument in order; null means the page closed without error.
     */
    private val dismissed = CopyOnWriteArrayList<GamebaseException?>()
    /**
     * Set only by the test that logs in, so tearDown closes it only when present.
     */
    private var server: GameBackendStandIn? = null

    @After
    fun tearDown() {
        // loginAlice registers launching listeners; clearing them keeps them out of the next test.
        LaunchingManager.instance.clearListeners()
        server?.close()
    }

    /**
     * Shows the page with dismissal recorded in dismissed, and returns the activity the host was
     * asked to start, already created.
     */
    private fun show(url: String, config: GamebaseWebViewConfiguration? = null, schemes: List<String>? = null,
                     schemeCallback: GamebaseDataCallback<String>? = null): GamebaseWebViewActivity {
        manager.showWebView(host, url, config, { dismissed.add(it) }, schemes, schemeCallback)
        return startedWebView(host)
    }

    @Test
    fun urlPageShowsConfiguredLookAndClosesByUser() {
        val config = GamebaseWebViewConfiguration().apply {
            titleText = "Notice"
            // The test expects 12 to give SCREEN_ORIENTATION_SENSOR_LANDSCAPE, as checked below.
            screenOrientation = 12
            navigationBarColor = Color.BLUE
            navigationBarHeight = 40
        }
        val web = show("https://pages.test/notice", config)

        assertEquals("https://pages.test/notice", shadowOf(web.webView).lastLoadedUrl)
        assertEquals("Notice", web.findViewById<TextView>(R.id.title_view)!!.text.toString())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.requestedOrientation)
        val bar = web.findViewById<View>(R.id.navigation_bar)!!
        assertEquals(Color.BLUE, (bar.background as ColorDrawable).color)
        // The bar height is given in dp and converted as dp × densityDpi / 160; at 320 dpi, 40
        // would become 80 px.
        assertEquals(40 * web.resources.displayMetrics.densityDpi / 160, bar.layoutParams.height)

        web.findViewById<View>(R.id.close_button)!!.performClick()
        returnResult(web)
        // A user close yields exactly one null.
        assertEquals(listOf<GamebaseException?>(null), dismissed)
    }

    @Test
    fun htmlPageWithHiddenBarClosesByCloseWebView() {
        val config = GamebaseWebViewConfiguration().apply { isNavigationBarVisible = false }
        // A data: URL with encoded HTML; the check below expects the decoded body to go to
        // loadDataWithBaseURL.
        val web = show("data:text/html," + Uri.encode("<p>Hello</p>"), config)

        assertEquals("<p>Hello</p>", shadowOf(web.webView).lastLoadDataWithBaseURL.data)
        // A hidden bar keeps its view but has zero height.
        assertEquals(0, web.findViewById<View>(R.id.navigation_bar)!!.layoutParams.height)

        // Closing from the manager side only needs the host.
        manager.closeWebView(host)
        returnResult(web)
        assertEquals(listOf<GamebaseException?>(null), dismissed)
    }

    @Test
    fun badUrlGives7001AndReplacedViewGives7004() {
        // An unparsable URL is rejected at once with 7001, and no activity is started.
        manager.showWebView(host, "not a url", null, { dismissed.add(it) }, null, null)
        assertEquals(7001, dismissed.single()!!.code)
        assertNull(shadowOf(host).nextStartedActivity)

        dismissed.clear()
        val first = show("https://pages.test/one")
        val seen = CopyOnWriteArrayList<String>()
        // Showing while another page is open dismisses the first with 7004 and finishes it, while
        // the second stays.
        val second = show("https://pages.test/two", null, listOf("mygame://")) { url, _ -> seen.add(url) }
        assertEquals(7004, dismissed.single()!!.code)
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)

        // The replaced view's own result comes back later and leaves the new view open, watching
        // its schemes and closing itself on one.
        returnResult(first)
        // Still one entry: the result that the replaced view returns later is not reported again.
        assertEquals(1, dismissed.size)
        second.navigate("mygame://done")
        // Lets the scheme callback, which is posted to the main looper, run.
        idleMain()
        assertEquals(listOf("mygame://done"), seen)
        returnResult(second)
        assertEquals(null, dismissed[1])
    }

    @Test
    fun watchedSchemeGoesToCallbackAndClosesView() {
        val seen = CopyOnWriteArrayList<String>()
        val web = show("https://pages.test/event", null, listOf("MyGame://")) { url, _ -> seen.add(url) }

        web.navigate("mygame://reward?id=3")
        idleMain()

        assertEquals(listOf("mygame://reward?id=3"), seen)
        returnResult(web)
        assertEquals(listOf<GamebaseException?>(null), dismissed)
    }

    @Test
    fun gamebaseSchemeCommandsRun() {
        val backend = GameBackendStandIn().also { server = it }
        // The launching data marks "market" as an ignored scheme, and the login gives getuserid a
        // user to return.
        loginAlice(backend, host, launchingJson().put("ignoredSchemes", org.json.JSONArray().put("market")))
        val web = show("https://pages.test/commands")

        assertTrue(web.navigate("gamebase://getuserid?callback=setUser"))
        // getuserid answers by calling the page's named JavaScript function with the user id as a
        // quoted string.
        assertEquals("javascript:setUser(\"alice\")", shadowOf(web.webView).lastLoadedUrl)

        assertTrue(web.navigate("gamebase://openbrowser?link=" + Uri.encode("https://shop.test/item")))
        // openbrowser starts a viewer for the decoded link.
        assertEquals(Uri.parse("https://shop.test/item"), shadowOf(web).nextStartedActivity.data)

        assertTrue(web.navigate("market://details?id=game"))
        // An ignored scheme is blocked and opens nothing; an ordinary https link returns false, so
        // it loads.
        assertNull(shadowOf(web).nextStartedActivity)
        assertFalse(web.navigate("https://pages.test/next"))

        // goback closes the view, since returnResult checks that it is finishing; dismiss does the
        // same on a new view.
        assertTrue(web.navigate("gamebase://goback"))
        returnResult(web)

        val again = show("https://pages.test/again")
        assertTrue(again.navigate("gamebase://dismiss"))
        returnResult(again)
        assertEquals(listOf<GamebaseException?>(null, null), dismissed)
    }

    @Test
    fun openWebBrowserStartsViewerOnlyForValidUrl() {
        manager.openWebBrowser(host, "https://pages.test/outside")
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://pages.test/outside"), intent.data)

        manager.openWebBrowser(host, "not a url")
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun fileUploadGoesThroughChooserAndReturnsPickedFiles() {
        val web = show("https://pages.test/upload")
        val results = CopyOnWriteArrayList<Array<Uri>?>()
        // Minimal chooser parameters; the manager wraps createIntent in an ACTION_CHOOSER intent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(web.webView).webChromeClient

        // Returning true tells the page that its callback will be answered later, once the chooser
        // started for result with 38601 comes back.
        assertTrue(chrome.onShowFileChooser(web.webView, { results.add(it) }, params))
        val chooser = shadowOf(web).nextStartedActivityForResult
        assertEquals(38601, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        web.onActivityResult(38601, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), results.single())
        // The callback is cleared after it is answered, so the next chooser starts with a new one.
        assertNull(web.filePathCallback)

        // A cancelled chooser answers the page with no files.
        chrome.onShowFileChooser(web.webView, { results.add(it) }, params)
        web.onActivityResult(38601, Activity.RESULT_CANCELED, null)
        assertNull(results[1])

        // Closes the page so the test ends with its result handed back.
        web.findViewById<View>(R.id.close_button)!!.performClick()
        returnResult(web)
    }

    @Test
    fun popupStyleShowsOverHostAndClosesOnWatchedScheme() {
        val seen = CopyOnWriteArrayList<String>()
        // style 1 selects the popup, sized at half the screen width.
        val config = GamebaseWebViewConfiguration().apply { style = 1; popupWidthRatio = 0.5f }
        manager.showWebView(host, "https://pages.test/popup", config, { dismissed.add(it) }, listOf("mygame://")) { url, _ -> seen.add(url) }
        val content = host.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The popup is the last view added to the host's content.
        val popup = content.getChildAt(content.childCount - 1) as android.webkit.WebView
        assertEquals("https://pages.test/popup", shadowOf(popup).lastLoadedUrl)
        assertEquals(host.resources.displayMetrics.widthPixels / 2, popup.layoutParams.width)
        // No activity is started for a popup.
        assertNull(shadowOf(host).nextStartedActivity)

        @Suppress("DEPRECATION")
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "mygame://done"))
        assertEquals(listOf("mygame://done"), seen)
        assertNull(popup.parent)
        assertEquals(listOf<GamebaseException?>(null), dismissed)
    }
}
