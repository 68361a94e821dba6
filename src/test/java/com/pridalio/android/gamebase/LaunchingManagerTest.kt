/*
 * Drives LaunchingManager through a full launch against the server with popups enabled. Each test
 * registers the app or leaves it out, then calls launch, and collects every callback pair in
 * results. The tests cover a successful launch, an out-of-service popup, an unknown app and an
 * unsupported client version. tearDown clears listeners and observers because the manager is a
 * shared singleton.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.app.AlertDialog
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.launching.data.LaunchingStatus
import com.pridalio.android.gamebase.launchinglistener.LaunchingFailureListener
import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverMessage
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LaunchingManagerTest {
    private val server = GameBackendStandIn()
    private val manager = LaunchingManager.instance
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = CopyOnWriteArrayList<Pair<LaunchingInfo?, GamebaseException?>>()

    @After
    fun tearDown() {
        manager.clearListeners()
        ObserverManagerImpl.instance.clear()
        server.close()
    }

    /**
     * Order matters: the core must hold the configuration and launching URL before the manager is
     * initialized and launching starts.
     */
    private fun launch(popups: Boolean) {
        startCore(server)
        manager.initialize(popups)
        manager.startLaunching(activity) { info, e -> results.add(info to e) }
    }

    @Test
    fun launchingFetchesInfoAndStatusChangeReachesObservers() {
        // Status 200 with appTypeCode SANDBOX.
        server.registerApp(APP_ID, launchingJson(200, "SANDBOX"))
        launch(popups = true)
        awaitMain { results.isNotEmpty() }

        assertNull(results[0].second)
        assertEquals(200, manager.launchingStatusCode)
        assertTrue(manager.isSandbox())
        assertEquals("key-ko", manager.getAppKey("ko"))
        // An unknown language falls back to the "default" app key.
        assertEquals("key-default", manager.getAppKey("fr"))
        var cached: LaunchingStatus? = null
        // The callback runs before requestLaunchingStatus returns and hands back the cached status
        // object itself.
        manager.requestLaunchingStatus { status, _ -> cached = status }
        assertSame(manager.launchingStatus, cached)

        val messages = CopyOnWriteArrayList<ObserverMessage?>()
        ObserverManagerImpl.instance.addObserver(Observer { messages.add(it) })
        // Coming to the foreground fetches launching again, and the changed status reaches
        // observers as a "launching" message.
        server.setStatus(APP_ID, 303, "blocked")
        manager.onEnterForeground()
        awaitMain { messages.isNotEmpty() }

        assertEquals("launching", messages[0]!!.type)
        assertEquals(303, messages[0]!!.data!!["code"])
        assertEquals("blocked", messages[0]!!.data!!["message"])
    }

    @Test
    fun statusOutOfServiceHoldsCallbackUntilPopupCloses() {
        // Code 400 with a REAL app opens a popup showing the status message and holds back the
        // callback.
        server.registerApp(APP_ID, launchingJson(400, "REAL"))
        launch(popups = true)
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("status 400", org.robolectric.Shadows.shadowOf(dialog).message.toString())
        assertTrue(results.isEmpty())
        assertFalse(manager.isSandbox())
        // Only pressing the positive button lets the callback run, and it runs without an error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { results.isNotEmpty() }
        assertNull(results[0].second)
    }

    @Test
    fun unknownAppFailsToListenersAndCallbackWithoutInfo() {
        val failures = CopyOnWriteArrayList<GamebaseException>()
        manager.addListener(object : LaunchingFailureListener {
            override fun onGetLaunchingFailed(e: GamebaseException) {
                failures.add(e)
            }
        })
        launch(popups = true)
        awaitMain { results.isNotEmpty() }

        assertNull(results[0].first)
        assertSame(failures.single(), results[0].second)
    }

    @Test
    fun unregisteredVersionShowsUpdatePopupBeforeCallback() {
        // The server knows only client version 2.0.0, while the client sends 1.0.0.
        server.registerApp(APP_ID, launchingJson(), versions = setOf("2.0.0"))
        launch(popups = true)
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        assertTrue(results.isEmpty())
        // After the update popup is accepted, the callback receives error code 2003.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { results.isNotEmpty() }
        assertEquals(2003, results[0].second!!.code)
    }
}
