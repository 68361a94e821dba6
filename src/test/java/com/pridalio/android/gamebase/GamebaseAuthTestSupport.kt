/*
 * Shared fixture for the auth tests. Building one starts the auth service the way the SDK starts
 * it. It registers an app on the server with guest and google configured, starts the core and
 * launching, connects the socket, then initializes auth. The helpers turn callback-style calls
 * into direct return values by waiting for the callback to fire.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import java.util.concurrent.atomic.AtomicReference

/** The auth service started as the SDK starts it: launching (guest and google), socket, auth. */
internal open class AuthTestBase {
    val server = GameBackendStandIn()
    /**
     * The service is a singleton, so session state carries over between tests unless a test logs
     * out or initializes again.
     */
    val auth = GamebaseAuthService.getInstance()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        // Only google is given a thirdIdPCode. Any other provider name is unconfigured.
        val idpInfo = JSONObject().put("guest", JSONObject()).put("google", JSONObject().put("thirdIdPCode", "g3"))
        server.registerApp(APP_ID, launchingJson().put("idpInfo", idpInfo))
        startCore(server)
        LaunchingManager.instance.initialize(false)
        var launched = false
        // The launching callback only sets a flag, which awaitMain then polls.
        LaunchingManager.instance.startLaunching(activity) { _, _ -> launched = true }
        awaitMain { launched }
        connectSocket(server)
        // Auth initialization comes last, after launching and the socket connection, and must
        // return no error.
        assertNull(auth.initialize(activity, false, true))
    }

    fun close() {
        // Disconnects the socket client before closing the server it is connected to.
        WebSocketClient.getInstance().disconnect()
        server.close()
    }

    fun <T> data(call: (GamebaseDataCallback<T>) -> Unit): Pair<T?, GamebaseException?> {
        // The pair stays null until the callback fires. A pair that holds two nulls is still a
        // result.
        val result = AtomicReference<Pair<T?, GamebaseException?>>()
        call(GamebaseDataCallback { value, e -> result.set(value to e) })
        awaitMain { result.get() != null }
        return result.get()
    }

    fun done(call: (GamebaseCallback) -> Unit): GamebaseException? {
        // The error is wrapped in a one-element array so a null error still counts as a result.
        // For example, arrayOf(null) is non-null, so the wait ends and [0] returns null for
        // success.
        val result = AtomicReference<Array<GamebaseException?>>()
        call(GamebaseCallback { e -> result.set(arrayOf(e)) })
        awaitMain { result.get() != null }
        return result.get()[0]
    }

    /**
     * The !! fails the test right away if the login answered with an error.
     */
    fun login(provider: String): AuthToken = data<AuthToken> { auth.loginWithProvider(activity, provider, null, it) }.first!!

    fun credential(provider: String, token: String) =
        AuthProviderCredential(hashMapOf<String, Any>("provider_name" to provider, "access_token" to token))

    /**
     * If the call succeeded, e is null and the !! fails the test.
     */
    fun code(e: GamebaseException?) = e!!.code
}
