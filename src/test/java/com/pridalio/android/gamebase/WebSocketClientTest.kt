/*
 * Exercises the WebSocketClient singleton against a GameBackendStandIn. The tests check that
 * requests sent over one connection each get their own reply, that init without URLs fails, that
 * an unanswered request times out, and that a dead first URL falls through to the next. Each test
 * connects through connectSocket or init before calling request. tearDown disconnects the client
 * and closes the backend. Replies arrive through callbacks, so results collect in
 * CopyOnWriteArrayList and are polled with awaitMain.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.protocol.AuthRequestData
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    private val server = GameBackendStandIn()
    /**
     * The client comes from getInstance rather than a constructor, so tearDown disconnects it
     * explicitly after every test.
     */
    private val client = WebSocketClient.getInstance()

    @After
    fun tearDown() {
        client.disconnect()
        server.close()
    }

    /**
     * Puts the token in the auth data and the user in a parameter; the outcome depends on how each
     * test set the backend up for that user.
     */
    private fun heartbeat(userId: String, token: String) = AuthRequestData("heartbeat", token, "v1", APP_ID)
        .apply { addParameter("userId", userId) }

    @Test
    fun eachRequestGetsItsOwnReplyThenDisconnects() {
        server.registerMember("alice", "t-a")
        server.banMember("bob")
        connectSocket(server)
        val answers = CopyOnWriteArrayList<Pair<String, ApiResponse?>>()
        client.request(heartbeat("alice", "t-a")) { _, response, _ -> answers.add("alice" to response) }
        // Both requests are in flight together, so each reply has to reach the callback of the
        // request it answers.
        client.request(heartbeat("bob", "t-b")) { _, response, _ -> answers.add("bob" to response) }
        awaitMain { answers.size == 2 }

        val byUser = answers.toMap()
        assertTrue(byUser.getValue("alice")!!.isSuccess)
        // The banned member gets -4010205 instead of a success.
        assertEquals(-4010205, byUser.getValue("bob")!!.resultCode)
        // A set of size 2 shows that the two requests carried different transactionId headers.
        assertEquals(2, server.requests.map { it.getJSONObject("header").getString("transactionId") }.toSet().size)

        client.disconnect()
        assertFalse(client.isConnected)
    }

    @Test
    fun initWithoutUrlsFailsWithCode1() {
        // With an empty URL list, init returns the error instead of throwing.
        val e = client.init(RuntimeEnvironment.getApplication(), emptyList(), null)
        assertEquals(1, e!!.code)
    }

    @Test
    fun unansweredRequestEndsInTimeout101Once() {
        // The backend receives the heartbeat but never replies.
        server.leaveUnanswered("heartbeat")
        connectSocket(server)
        val results = CopyOnWriteArrayList<Pair<ApiResponse?, GamebaseException?>>()
        client.request(heartbeat("alice", "t-a")) { _, response, e -> results.add(response to e) }
        awaitMain(15000) { results.isNotEmpty() }
        // Gives a second callback time to arrive, so a size of 1 proves the timeout is reported
        // once.
        Thread.sleep(200)

        assertEquals(1, results.size)
        assertNull(results[0].first)
        assertEquals(101, results[0].second!!.code)
    }

    @Test
    fun failedLinkMovesToNextServerAndRetries() {
        server.registerMember("alice", "t-a")
        // A backend closed at once leaves a URL that nothing answers.
        val dead = GameBackendStandIn().apply { close() }
        // The dead URL comes first; success below means the request was retried on the second URL.
        client.init(RuntimeEnvironment.getApplication(), listOf(dead.webSocketUrl, server.webSocketUrl), null)
        val results = CopyOnWriteArrayList<ApiResponse?>()
        client.request(heartbeat("alice", "t-a")) { _, response, _ -> results.add(response) }
        awaitMain(8000) { results.isNotEmpty() }

        assertTrue(results[0]!!.isSuccess)
    }
}
