package com.pridalio.android.gamebase

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.R
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Launches the app on [server] (the web view manager listening) and logs "alice" in. */
fun loginAlice(server: GameBackendStandIn, host: Activity, launching: JSONObject = launchingJson()) {
    server.registerApp(APP_ID, launching)
    server.registerMember("alice", "t-a")
    startCore(server)
    WebViewManager.instance.initialize(RuntimeEnvironment.getApplication())
    val launched = ArrayList<Any?>()
    LaunchingManager.instance.initialize(false)
    LaunchingManager.instance.startLaunching(host) { info, _ -> launched.add(info) }
    awaitMain { launched.isNotEmpty() }
    connectSocket(server)
    signIn(AuthToken("alice", "t-a"))
}

/** The web view activity [host] was asked to start, created. */
fun startedWebView(host: Activity): GamebaseWebViewActivity {
    idleMain()
    val started = shadowOf(host).nextStartedActivityForResult
    assertEquals(38290, started.requestCode)
    shadowOf(host).clearNextStartedActivities()
    return Robolectric.buildActivity(GamebaseWebViewActivity::class.java, started.intent).setup().get()
}

/** Hands the finished web view's result back to the manager, as the host's onActivityResult does. */
fun returnResult(web: Activity) {
    idleMain()
    assertTrue(web.isFinishing)
    WebViewManager.instance.onActivityResult(38290, shadowOf(web).resultCode, null)
}

val Activity.webView: WebView
    get() = findViewById<WebView>(R.id.webview)!!

/** The page navigates to [url]; true when the activity kept it from loading. */
fun Activity.navigate(url: String): Boolean {
    val request = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
    return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
}
