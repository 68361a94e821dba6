package com.pridalio.android.gamebase

import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val APP_ID = "app-1"

/** Runs the main looper until [done] holds, failing after [timeoutMs]. */
fun awaitMain(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

fun launchingJson(code: Int = 200, appType: String = "SANDBOX") = JSONObject()
    .put("status", JSONObject().put("code", code).put("message", "status $code"))
    .put("appTypeCode", appType)
    .put("appKeys", JSONObject().put("default", "key-default").put("ko", "key-ko"))

/** Starts the SDK core against [server] with client version [appVersion]. */
fun startCore(server: GameBackendStandIn, appVersion: String = "1.0.0") {
    AndroidKeyStoreStandIn.install()
    GamebaseCore.getInstance().initialize(
        RuntimeEnvironment.getApplication(),
        GamebaseConfiguration(APP_ID, appVersion, "v1", server.launchingUrl)
    )
}

/** Connects the shared WebSocket client to [server]. */
fun connectSocket(server: GameBackendStandIn) {
    val client = WebSocketClient.getInstance()
    client.init(RuntimeEnvironment.getApplication(), listOf(server.webSocketUrl), null)
    client.connect(null)
    awaitMain { client.isConnected }
}

/** Leaves [token] (null: none) and [provider] in the auth module, as a login with [provider] does. */
fun signIn(token: AuthToken?, provider: String? = "guest") {
    for ((name, value) in listOf("authToken" to token, "lastLoggedInProvider" to provider))
        GamebaseAuthService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(GamebaseAuthService.getInstance(), value)
}
