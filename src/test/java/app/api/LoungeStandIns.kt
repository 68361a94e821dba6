/*
 * Prepares a Robolectric environment for the lounge and login code. It starts a SignInServer and a
 * LoungeApiServer, writes their addresses into system properties, and registers this client's
 * credentials. It logs out any earlier session and initializes NaverLoginApi with a login
 * processor that counts its calls. The companion helpers drive the main looper, so callbacks
 * posted from network threads reach the test thread. Call stop afterwards to shut both servers
 * down.
 */
package app.api

import android.app.Activity
import android.os.Looper
import app.AppState
import app.config.NngSdkConfig
import app.config.credentials.CredentialsProvider
import app.config.platform.SdkPlatform
import com.navercorp.navergamesdk.nidadapter.AfterLoginProcessor
import com.navercorp.navergamesdk.nidadapter.NaverLoginApi
import com.navercorp.nid.oauth.network.SignInServer
import oauth.login.sdk.OAuthLoginManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the sign-in and lounge stand-ins on loopback and points the SDK's settings at them. */
class LoungeStandIns {
    val signIn = SignInServer(CLIENT_ID, CLIENT_SECRET)
    /**
     * The lounge server gets the same SignInServer and the same client and lounge ids that are
     * registered as credentials in init.
     */
    val lounge = LoungeApiServer(signIn, CLIENT_ID, LOUNGE_ID, "Test lounge", linkedMapOf(1 to "Notice", 2 to "Free"))
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Counts requestLogin calls on the processor. Tests expect 1 after a plain login and 2 once a
     * second login path has reached the processor.
     */
    var afterLogin = 0

    init {
        // start() returns the server's address, which is stored before the lounge server or the
        // SDK is touched.
        System.setProperty("nid.oauth.url", signIn.start())
        val address = lounge.start()
        // Every ApiGroup points at the one lounge address, so a single server answers all groups.
        for (group in ApiGroup.values()) {
            System.setProperty("lounge.api.real.$group", address)
        }
        System.setProperty("lounge.mac.key", "test-key")
        NngSdkConfig.context = RuntimeEnvironment.getApplication()
        NngSdkConfig.credentials.clients[SdkPlatform.NNG] = CredentialsProvider.Client(LOUNGE_ID, CLIENT_ID, CLIENT_SECRET)
        AppState.currentActivity = activity
        // Clears any session left by an earlier test, so each instance starts logged out.
        OAuthLoginManager.logout()
        NaverLoginApi.initialize(activity, CLIENT_ID, CLIENT_SECRET, object : AfterLoginProcessor {
            override fun requestLogin(callback: (Boolean) -> Unit) {
                afterLogin++
                callback(true)
            }

            override fun logout() {}
        }, null)
        // Drains main-looper work posted during initialize before a test begins.
        idle()
    }

    /**
     * Blocks until the login callback reports true. A false answer never ends the wait, so await
     * fails with "timed out" after 10 s.
     */
    fun login() {
        var done = false
        NaverLoginApi.login(activity) { done = it }
        await { done }
    }

    fun stop() {
        lounge.shutdown()
        signIn.shutdown()
    }

    companion object {
        const val CLIENT_ID = "client-1"
        const val CLIENT_SECRET = "secret-1"
        const val LOUNGE_ID = "lounge-7"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until done holds (callbacks arrive from network threads). */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                idle()
                Thread.sleep(5)
            }
        }

        /**
         * Returns whichever value reached the success or failure callback, so the caller must
         * check its type.
         */
        fun <T> result(call: ApiCall<T>): Any? {
            var outcome: Any? = null
            var done = false
            call.enqueue({ outcome = it; done = true }, { outcome = it; done = true })
            await { done }
            return outcome
        }
    }
}
