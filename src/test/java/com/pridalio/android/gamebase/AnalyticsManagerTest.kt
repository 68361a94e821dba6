/*
 * Checks AnalyticsManager's user data, level-up and purchase calls, which travel over the shared
 * WebSocketClient to GameBackendStandIn. start registers a member, starts the core, connects the
 * socket, initialises the manager and passes it a token, and only then adds listeners. Those
 * listeners record a pair of the returned value and the error into results. Requests the server
 * received are checked by apiId, and refused calls are checked through log messages under
 * "GamebaseAnalytics" that contain "code=N,". tearDown disconnects the shared socket client so
 * that the next test starts unconnected.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    private val server = GameBackendStandIn()
    private val analytics = AnalyticsManager(WebSocketClient.getInstance())
    /**
     * A concurrent list, so the test can read it while listeners add to it.
     */
    private val results = CopyOnWriteArrayList<Pair<Any?, GamebaseException?>>()

    @After
    fun tearDown() {
        WebSocketClient.getInstance().disconnect()
        server.close()
    }

    private fun start(token: AuthToken) {
        server.registerMember("alice", "t-a")
        startCore(server)
        connectSocket(server)
        analytics.initialize(GamebaseConfiguration(APP_ID, "1.0.0", "v1", server.launchingUrl))
        analytics.onAuthTokenUpdate(token, "guest", null)
        // The user data and level-up listeners record the level, and the purchase listener records
        // the payment sequence. This is why the values below are 3, 4, "seq-1".
        analytics.addListener(UserDataListener { level, _, e -> results.add(level to e) })
        analytics.addListener(LevelUpListener { level, _, e -> results.add(level to e) })
        analytics.addListener(StringDataListener { _, seq, e -> results.add(seq to e) })
    }

    /**
     * single fails unless exactly one request with that apiId was sent.
     */
    private fun sent(apiId: String) = server.requests.single { it.getJSONObject("header").getString("apiId") == apiId }

    private fun analyticsErrors() = ShadowLog.getLogsForTag("GamebaseAnalytics").map { it.msg }

    @Test
    fun userDataLevelUpAndPurchaseAreSentWithTheSession() {
        start(AuthToken("alice", "t-a"))
        analytics.setGameUserData(GameUserData(3))
        // Each call is awaited before the next one, so the order of results matches the order of
        // the calls.
        awaitMain { results.size == 1 }
        analytics.setLevelUpData(LevelUpData(4))
        awaitMain { results.size == 2 }
        analytics.completePurchase("GG", "seq-1")
        awaitMain { results.size == 3 }

        assertEquals(listOf<Any?>(3, 4, "seq-1"), results.map { it.first })
        results.forEach { assertNull(it.second) }
        val userData = sent("setGameUserData")
        assertEquals("t-a", userData.getJSONObject("header").getString("accessToken"))
        assertEquals("alice", userData.getJSONObject("parameter").getString("userId"))
        assertEquals(3, userData.getJSONObject("payload").getJSONObject("gameUserData").getInt("userLevel"))
        assertEquals(4, sent("setLevelUpData").getJSONObject("payload").getJSONObject("levelUpData").getInt("userLevel"))
        val purchase = sent("completePurchase")
        assertEquals("seq-1", purchase.getJSONObject("parameter").getString("paymentSeq"))
        // The purchase carries level 4, set by setLevelUpData, rather than the 3 sent earlier with
        // setGameUserData.
        assertEquals(4, purchase.getJSONObject("payload").getJSONObject("gameUserData").getInt("userLevel"))
    }

    @Test
    fun notInitialisedGivesCode1AndNothingIsSent() {
        analytics.setGameUserData(GameUserData(1))
        analytics.completePurchase("GG", "seq-1")
        // Without start the manager is not initialised. Each of the two calls logs code 1 and
        // sends nothing.
        assertEquals(2, analyticsErrors().count { it.contains("code=1,") })
        assertTrue(server.requests.isEmpty())
        assertTrue(results.isEmpty())
    }

    @Test
    fun noUserIdGivesCode2AndNothingIsSent() {
        // A token with no user id makes the level-up call fail with code 2 before anything is
        // sent.
        start(AuthToken(null, null))
        analytics.setLevelUpData(LevelUpData(2))
        assertEquals(1, analyticsErrors().count { it.contains("code=2,") })
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun anotherUserClearsTheUserDataOfTheFirst() {
        start(AuthToken("alice", "t-a"))
        val mismatches = CopyOnWriteArrayList<String>()
        analytics.addListener(UserIdListener { mismatches.add(it) })
        analytics.setGameUserData(GameUserData(9))
        // Passing a token for a different user reports "bob != alice" to the UserIdListener and
        // clears the game user data saved for alice.
        analytics.onAuthTokenUpdate(AuthToken("bob", "t-b"), "guest", null)

        assertEquals(listOf("bob != alice"), mismatches)
        assertNull(analytics.gameUserData)
    }
}
