/*
 * Checks three delivery paths. The observer manager passes each subscribed message to event
 * handlers and to registered observers. Server pushes reach push events and handlers, but only
 * while the app is in the foreground. The lifecycle tracker keeps a list of listeners that may
 * leave during a callback. The shared handler records every GamebaseEventMessage, and tearDown
 * empties handlers, observers and push events and disconnects the socket, since every one of them
 * is a singleton.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.base.AppLifecycle
import com.pridalio.android.gamebase.event.GamebaseEventHandler
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.observer.ObserverMessage
import com.pridalio.android.gamebase.serverpush.ServerPushEvent
import com.pridalio.android.gamebase.serverpush.ServerPushEventMessage
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ObserverAndPushTest {
    private val events = CopyOnWriteArrayList<GamebaseEventMessage>()
    private val handler = GamebaseEventHandler { events.add(it) }

    @After
    fun tearDown() {
        GamebaseEventHandlerManager.removeAllHandlers()
        ObserverManagerImpl.instance.clear()
        ServerPushManager.getInstance().clearPushEvents()
        WebSocketClient.getInstance().disconnect()
    }

    @Test
    fun observerMessageReachesEventHandlersThenEachObserver() {
        GamebaseEventHandlerManager.addHandler(handler)
        val manager = ObserverManagerImpl.instance
        val first = CopyOnWriteArrayList<ObserverMessage?>()
        val second = CopyOnWriteArrayList<ObserverMessage?>()
        val secondObserver = Observer { second.add(it) }
        manager.addObserver(Observer { first.add(it) })
        manager.addObserver(secondObserver)

        // For type heartbeat, the handler gets category "observerHeartbeat", with JSON data
        // holding code, message and extras ("" when none is set).
        manager.subscribe(ObserverData.Builder("heartbeat").code(7).message("banned").build())
        assertEquals("observerHeartbeat", events.single().category)
        val payload = JSONObject(events.single().data)
        assertEquals(7, payload.getInt("code"))
        assertEquals("banned", payload.getString("message"))
        assertEquals("", payload.getString("extras"))
        assertEquals(1, first.size)
        assertEquals("heartbeat", second.single()!!.type)

        // A removed observer gets nothing more, while the other one still does.
        manager.removeObserver(secondObserver)
        manager.subscribe(ObserverData.Builder("launching").code(200).build())
        assertEquals(2, first.size)
        assertEquals(1, second.size)

        // clear drops every observer, so this message reaches none.
        manager.clear()
        manager.subscribe(ObserverData.Builder("launching").code(300).build())
        assertEquals(2, first.size)
    }

    @Test
    fun kickoutPushSendsItsReceivedEventFirstAndWaitsForForeground() {
        val server = GameBackendStandIn()
        try {
            GamebaseEventHandlerManager.addHandler(handler)
            val received = CopyOnWriteArrayList<ServerPushEventMessage?>()
            // Added and then removed, so only the first push event should receive messages.
            val removed = ServerPushEvent { received.add(it) }
            val pushes = ServerPushManager.getInstance()
            pushes.addPushEvent(ServerPushEvent { received.add(it) })
            pushes.addPushEvent(removed)
            pushes.removePushEvent(removed)
            // Tracking must start before the activity is set up so the tracker sees the app come
            // to the foreground.
            LifecycleTracker.instance.startTracking(RuntimeEnvironment.getApplication())
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            connectSocket(server)

            // A kickout push with logout reaches receivers twice, first as
            // appKickoutMessageReceived and then as appKickout carrying the body; handlers see the
            // same pair with a serverPush prefix.
            server.push("appKickout", logout = true, body = "{\"reason\":\"dup\"}")
            awaitMain { received.size == 2 }
            assertEquals(listOf("appKickoutMessageReceived", "appKickout"), received.map { it!!.type })
            assertEquals("{\"reason\":\"dup\"}", received[1]!!.data)
            assertEquals(
                listOf("serverPushAppKickoutMessageReceived", "serverPushAppKickout"),
                events.map { it.category }
            )

            // In the background, a push is held back; the sleep gives the socket message time to
            // arrive, and awaitMain { true } idles the looper once.
            activity.pause().stop()
            server.push("notice")
            Thread.sleep(300)
            awaitMain { true }
            assertEquals(2, received.size)
            // Returning to the foreground delivers the held notice.
            activity.start()
            awaitMain { received.size == 3 }
            assertEquals("notice", received[2]!!.type)

            // With no push events left, a later push reaches no receiver.
            pushes.clearPushEvents()
            server.push("notice")
            Thread.sleep(300)
            awaitMain { true }
            assertEquals(3, received.size)
        } finally {
            server.close()
        }
    }

    @Test
    fun lifecycleEventsReachListenersUntilRemoved() {
        val seen = CopyOnWriteArrayList<String>()
        val listener = object : AppLifecycle.Listener {
            override fun onEnterForeground() {
                seen.add("fg")
            }

            override fun onEnterBackground() {
                seen.add("bg")
            }
        }
        val tracker = LifecycleTracker.instance
        tracker.startTracking(RuntimeEnvironment.getApplication())
        // addListener returns false for a listener that is already registered.
        assertTrue(tracker.addListener(listener))
        assertFalse(tracker.addListener(listener))

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Activity setup reported "fg" and pause/stop reported "bg".
        activity.pause().stop()
        assertEquals(listOf("fg", "bg"), seen)

        assertTrue(tracker.removeListener(listener))
        // Listeners may remove themselves while an event is being delivered.
        val leaving = List(2) {
            object : AppLifecycle.Listener {
                override fun onEnterForeground() {
                    tracker.removeListener(this)
                    seen.add("left")
                }

                override fun onEnterBackground() {}
            }
        }
        // Both listeners still receive the event although each removes itself during delivery, so
        // "left" appears twice.
        leaving.forEach { tracker.addListener(it) }
        activity.start()
        assertEquals(listOf("fg", "bg", "left", "left"), seen)
    }
}
