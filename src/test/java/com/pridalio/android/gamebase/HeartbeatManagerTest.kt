/*
 * Tests the heartbeat loop from its first send to its stop. DrivenScheduler keeps the fixed-rate
 * task the manager hands it, so each tick sends exactly one heartbeat when the test chooses. setUp
 * launches against the server and connects the socket. It then wires HeartbeatManager to that
 * socket, the scheduler and ObserverManagerImpl, and registers an observer and a data listener
 * that collect whatever arrives. tearDown clears the token, listeners, observers, socket and
 * server, because every manager here is a shared singleton that would otherwise carry state into
 * the next test.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.heartbeat.ObserverDataListener
import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.observer.ObserverMessage
import com.pridalio.android.gamebase.server.GameBackendStandIn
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
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** A scheduler whose fixed-rate task runs only when the test calls tick. */
class DrivenScheduler(private val real: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()) :
    ScheduledExecutorService by real {
    /**
     * The command passed to the last scheduleAtFixedRate call, which tick runs by hand.
     */
    var task: Runnable? = null
    /**
     * Delay and period of the last schedule in milliseconds; -1 means nothing has been scheduled
     * yet.
     */
    var initialDelay = -1L
    var period = -1L
    /**
     * The future handed back to the manager; its cancelled flag tells tick whether the schedule is
     * still live.
     */
    private var future: ScheduledFuture<*>? = null

    /**
     * Records the schedule and never runs the command itself, so a heartbeat is sent only on tick.
     */
    override fun scheduleAtFixedRate(command: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): ScheduledFuture<*> {
        task = command
        this.initialDelay = unit.toMillis(initialDelay)
        this.period = unit.toMillis(period)
        // The returned future wraps an empty task a day away, so the manager's cancel() on it can
        // be observed without anything ever firing.
        return real.schedule({}, 1, TimeUnit.DAYS).also { future = it }
    }

    /**
     * If nothing has been scheduled, future is null and `null == false` is false, so tick does
     * nothing; after cancel it also does nothing.
     */
    fun tick() {
        if (future?.isCancelled == false) task!!.run()
    }
}

@RunWith(RobolectricTestRunner::class)
class HeartbeatManagerTest {
    private val server = GameBackendStandIn()
    private val scheduler = DrivenScheduler()
    /**
     * A singleton that keeps its token and schedule across tests, which is why tearDown resets it.
     */
    private val heartbeat = HeartbeatManager.instance
    private val messages = CopyOnWriteArrayList<ObserverMessage?>()
    private val data = CopyOnWriteArrayList<ObserverData>()

    @Before
    fun setUp() {
        // "alice" with access token "t-a" is a known member; other names get an invalid-member
        // reply.
        server.registerApp(APP_ID, launchingJson())
        server.registerMember("alice", "t-a")
        startCore(server)
        val launched = CopyOnWriteArrayList<Any?>()
        // Launching must finish before heartbeats, since the appKey checked later matches the
        // launching response's default key.
        LaunchingManager.instance.initialize(false)
        LaunchingManager.instance.startLaunching(Robolectric.buildActivity(Activity::class.java).setup().get()) { info, _ ->
            launched.add(info)
        }
        awaitMain { launched.isNotEmpty() }
        connectSocket(server)
        // Injecting the driven scheduler gives the test control over when heartbeats are sent.
        heartbeat.initialize(WebSocketClient.getInstance(), scheduler, ObserverManagerImpl.instance)
        ObserverManagerImpl.instance.addObserver(Observer { messages.add(it) })
        heartbeat.addListener(ObserverDataListener { data.add(it) })
    }

    @After
    fun tearDown() {
        // Passing a null token stops any running schedule, as the last test shows for a token
        // without an access token.
        heartbeat.onAuthTokenUpdate(null, null, null)
        heartbeat.clearListeners()
        ObserverManagerImpl.instance.clear()
        WebSocketClient.getInstance().disconnect()
        server.close()
    }

    /**
     * Keeps only the recorded requests whose header apiId is "heartbeat".
     */
    private fun heartbeats() = server.requests.filter { it.getJSONObject("header").getString("apiId") == "heartbeat" }

    @Test
    fun startsOnTokenSendsOnScheduleAndBanBecomesObserverEvent() {
        heartbeat.start()
        // Without a token, start schedules nothing.
        assertNull(scheduler.task)

        heartbeat.onAuthTokenUpdate(AuthToken("alice", "t-a"), "guest", null)
        // A new token schedules the first send at once, then every 120000 ms (two minutes).
        assertEquals(0L, scheduler.initialDelay)
        assertEquals(120000L, scheduler.period)
        scheduler.tick()
        awaitMain { heartbeats().size == 1 }
        val parameter = heartbeats()[0].getJSONObject("parameter")
        assertEquals("alice", parameter.getString("userId"))
        assertEquals("key-default", parameter.getString("appKey"))
        assertEquals("1.0.0", parameter.getString("appVersion"))
        // Gives a stray observer event time to arrive; an accepted heartbeat must produce none.
        Thread.sleep(200)
        assertEquals(0, messages.size)

        // After the ban, the next heartbeat's reply becomes code 7 with the localized ban text,
        // sent both to observers and to data listeners.
        server.banMember("alice")
        scheduler.tick()
        awaitMain { messages.isNotEmpty() && data.isNotEmpty() }
        assertEquals("heartbeat", messages[0]!!.type)
        assertEquals(7, messages[0]!!.data!!["code"])
        assertEquals(
            RuntimeEnvironment.getApplication().getString(com.pridalio.android.gamebase.base.R.string.ban_user_message),
            messages[0]!!.data!!["message"]
        )
        assertEquals(7, data[0].code)

        // stop cancels the future, so this tick sends nothing and the count stays at the two sent
        // earlier.
        heartbeat.stop()
        scheduler.tick()
        Thread.sleep(200)
        assertEquals(2, heartbeats().size)
    }

    @Test
    fun invalidMemberBecomesEventWithoutMessage() {
        // "mallory" was never registered, so the reply maps to code 6, and that event carries no
        // message key.
        heartbeat.onAuthTokenUpdate(AuthToken("mallory", "t-m"), "guest", null)
        scheduler.tick()
        awaitMain { messages.isNotEmpty() }
        assertEquals(6, messages[0]!!.data!!["code"])
        assertFalse(messages[0]!!.data!!.containsKey("message"))
    }

    @Test
    fun newAccessTokenRestartsAtOnceAndMissingTokenStops() {
        heartbeat.onAuthTokenUpdate(AuthToken("alice", "t-a"), "guest", null)
        scheduler.tick()
        awaitMain { heartbeats().size == 1 }
        // Restarting with the same token does not send at once; the delay is counted from the last
        // send, so it is close to the full 120000 ms period.
        heartbeat.stop()
        heartbeat.start()
        assertTrue(scheduler.initialDelay > 110000L)

        // A changed access token ("t-a2") resets the delay to 0.
        heartbeat.onAuthTokenUpdate(AuthToken("alice", "t-a2"), "guest", null)
        assertEquals(0L, scheduler.initialDelay)

        // A token whose access token is null stops the schedule, so the tick sends nothing and
        // only the first heartbeat remains.
        heartbeat.onAuthTokenUpdate(AuthToken("alice", null), "guest", null)
        scheduler.tick()
        Thread.sleep(200)
        assertEquals(1, heartbeats().size)
    }
}
