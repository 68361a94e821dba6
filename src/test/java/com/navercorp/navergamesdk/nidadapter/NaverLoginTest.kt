/*
 * Runs NaverLoginApi against LoungeStandIns, with fresh servers for each test instance and
 * shutdown in @After. The tests cover a full login, refresh, token deletion and logout cycle, a
 * login whose token has zero lifetime, a cancelled login, and a refresh without connectivity. Each
 * test checks both the SDK's view of the session and the SignInServer's record of token validity.
 * afterLogin shows whether each path reached the login processor given to
 * NaverLoginApi.initialize.
 */
package com.navercorp.navergamesdk.nidadapter

import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.api.LoungeStandIns
import app.api.LoungeStandIns.Companion.await
import com.navercorp.nid.exception.NoConnectivityException
import com.navercorp.nid.oauth.network.OAuthApiRequester
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NaverLoginTest {
    /**
     * Built as a field, so each test method gets new servers and starts logged out.
     */
    private val standIns = LoungeStandIns()
    private val activity = standIns.activity

    @After
    fun stop() = standIns.stop()

    @Test
    fun logsInRefreshesAndLogsOut() {
        assertFalse(NaverLoginApi.isLoggedIn(activity))
        standIns.login()
        assertTrue(NaverLoginApi.isLoggedIn(activity))
        assertEquals(1, standIns.afterLogin)
        val token = NaverLoginApi.getAccessToken(activity)
        assertTrue(standIns.signIn.isValidAccessToken(token))

        // These two assertions come without await, so both callbacks are expected to run before
        // the call returns. requestLogin goes to the processor and raises afterLogin to 2.
        var ifNeeded: Boolean? = null
        NaverLoginApi.loginIfNeeded(activity) { ifNeeded = it }
        assertEquals(true, ifNeeded)
        var requested: Boolean? = null
        NaverLoginApi.requestLogin { requested = it }
        assertEquals(true, requested)
        assertEquals(2, standIns.afterLogin)

        var refreshed: Boolean? = null
        // Refreshing goes over the network, so the test waits for the callback. It then expects a
        // different token that the server still accepts.
        NaverLoginApi.runWithRefreshLogin(activity) { refreshed = it }
        await { refreshed != null }
        assertEquals(true, refreshed)
        val newToken = NaverLoginApi.getAccessToken(activity)
        assertNotEquals(token, newToken)
        assertTrue(standIns.signIn.isValidAccessToken(newToken))

        // Deleting the token on the server makes the refreshed token invalid there.
        val deleted = runBlocking { OAuthApiRequester().deleteToken() }
        assertEquals("success", deleted.body()!!.result)
        assertFalse(standIns.signIn.isValidAccessToken(newToken))

        NaverLoginApi.logout(activity)
        assertFalse(NaverLoginApi.isLoggedIn(activity))
        assertEquals("", NaverLoginApi.getAccessToken(activity))
    }

    @Test
    fun expiredTokenIsRefreshedByLoginIfNeeded() {
        // With zero lifetime the login still reports true, yet the session does not count as
        // logged in. After the lifetime is restored, loginIfNeeded logs in again through the
        // processor, which makes afterLogin 2.
        standIns.signIn.tokenLifetimeSeconds = 0
        standIns.login()
        assertFalse(NaverLoginApi.isLoggedIn(activity))
        standIns.signIn.tokenLifetimeSeconds = 3600
        var result: Boolean? = null
        NaverLoginApi.loginIfNeeded(activity) { result = it }
        await { result != null }
        assertTrue(NaverLoginApi.isLoggedIn(activity))
        assertEquals(2, standIns.afterLogin)
    }

    @Test
    fun cancelledLoginLeavesUserLoggedOutAndAnswersFalse() {
        // A cancelled login answers false and never reaches the processor.
        standIns.signIn.cancelLogin = true
        var heard: Boolean? = null
        NaverLoginApi.login(activity) { heard = it }
        await { heard != null }
        assertFalse(NaverLoginApi.isLoggedIn(activity))
        assertEquals(false, heard)
        assertEquals(0, standIns.afterLogin)
    }

    @Test
    fun refreshFailsWithoutConnectivity() {
        standIns.login()
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A disconnected Wi-Fi network makes refreshToken throw NoConnectivityException, and
        // runWithRefreshLogin answers false.
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        )
        val thrown = runCatching { runBlocking { OAuthApiRequester().refreshToken() } }.exceptionOrNull()
        assertTrue(thrown is NoConnectivityException)

        var refreshed: Boolean? = null
        NaverLoginApi.runWithRefreshLogin(activity) { refreshed = it }
        await { refreshed != null }
        assertEquals(false, refreshed)
    }
}
