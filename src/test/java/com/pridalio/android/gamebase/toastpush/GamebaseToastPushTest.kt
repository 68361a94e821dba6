/*
 * Robolectric tests of GamebaseToastPush against a local game backend, where setUp leaves the core
 * started with launching loaded and alice signed in. register and query turn the push's callbacks
 * into return values, which works only when the callback runs before the call returns. Each push
 * from newPush logs every register attempt into registrations, so tests can check both the
 * callback's error code and what the listener saw. The tests cover adapter choice on init, a
 * register-and-query round, refused notifications with and without a permission request, and the
 * codes the guards give when init, sign-in or launching is missing.
 */
package com.pridalio.android.gamebase.toastpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import com.pridalio.android.gamebase.APP_ID
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.permission.PermissionRequestActivity
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.observer.RegisterPushListener
import com.pridalio.android.gamebase.launchingJson
import com.pridalio.android.gamebase.server.GameBackendStandIn
import com.pridalio.android.gamebase.signIn
import com.pridalio.android.gamebase.startCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GamebaseToastPushTest {
    private val server = GameBackendStandIn()
    /**
     * JUnit makes a new instance of this class per test, so the backend, activity and recordings
     * never carry over between tests.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * One entry per listener call, in order: the options passed to registerPush and the error
     * code, null on success.
     */
    private val registrations = CopyOnWriteArrayList<Pair<GamebaseNotificationOptions?, Int?>>()

    @After
    fun tearDown() = server.close()

    @Before
    fun setUp() {
        // The app is registered before the core starts on this backend; guardsGiveOneTenAndTwo
        // later undoes the sign-in and launching set up here.
        server.registerApp(APP_ID, launchingJson())
        startCore(server)
        LaunchingManager.instance.initialize(false)
        signIn(AuthToken("alice", "t-a"))
    }

    private fun setField(target: Any, name: String, value: Any?) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)

    private fun newPush(type: String = "FCM", appKey: String = "push-key") =
        GamebaseToastPush(activity, type, GamebaseToastPushInitSettings(appKey)).also {
            it.addListener(RegisterPushListener { _, _, options, e -> registrations.add(options to e?.code) })
        }

    private fun register(push: GamebaseToastPush, config: PushConfiguration, options: GamebaseNotificationOptions? = null): GamebaseException? {
        // The one-element array tells "no callback yet" (answer stays null and !! throws
        // NullPointerException) apart from a callback without error (an array holding null).
        var answer: Array<GamebaseException?>? = null
        push.registerPush(activity, config, options) { answer = arrayOf(it) }
        return answer!![0]
    }

    private fun <T> query(call: (GamebaseDataCallback<T>) -> Unit): Pair<T?, GamebaseException?> {
        var answer: Pair<T?, GamebaseException?>? = null
        call(GamebaseDataCallback { data, e -> answer = data to e })
        return answer!!
    }

    private fun notifications(enabled: Boolean) =
        shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(enabled)

    @Test
    fun initPicksALoadableAdapterAndInitializesIt() {
        // No adapter is packaged for ADM, so the first loadable type is used.
        val push = newPush("ADM")
        assertNull(push.init())
        assertNull(register(push, PushConfiguration(true, false)))

        // An empty app key makes init fail with code 3, here with the default FCM type.
        assertEquals(3, newPush(appKey = "").init()!!.code)
    }

    @Test
    fun registerPushThenQueryIt() {
        notifications(true)
        val push = newPush().apply { init() }
        val options = GamebaseNotificationOptions(true, false, true)
        val config = PushConfiguration(true, false)

        // Without options nothing is stored; the later register keeps the very object passed, as
        // assertSame checks.
        assertNull(register(push, config))
        assertNull(push.getNotificationOptions(activity))
        assertNull(register(push, config, options))
        assertSame(options, push.getNotificationOptions(activity))
        assertSame(config, query<PushConfiguration> { push.queryPush(activity, it) }.first)
        val token = query<GamebasePushTokenInfo> { push.queryTokenInfo(activity, it) }.first!!
        assertEquals("FCM" to "alice", token.pushType to token.userId)
        assertTrue(token.token.startsWith("push-key-"))
        // The listener saw both registers in call order, the first without options and neither
        // with an error.
        assertEquals(listOf<Pair<GamebaseNotificationOptions?, Int?>>(null to null, options to null), registrations)
        assertEquals(true to null, query<Boolean> { push.queryNotificationEnabled(activity, it) })
    }

    @Test
    fun deniedNotificationsGiveFive() {
        notifications(false)
        val push = newPush().apply { init() }

        // With notifications off and the second flag false, registration fails with code 5, while
        // the enabled query itself succeeds with false.
        assertEquals(5, register(push, PushConfiguration(true, false))!!.code)
        assertEquals(false to null, query<Boolean> { push.queryNotificationEnabled(activity, it) })

        // Asking for the permission: the user refuses it in the request screen.
        var answer: GamebaseException? = null
        // Called directly, not through register, since the answer is read only after the request
        // screen below has reported.
        push.registerPush(activity, PushConfiguration(true, true), null) { answer = it }
        val request = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(PermissionRequestActivity::class.java, request).create().get()
        // A denied POST_NOTIFICATIONS result under request code 7001, as the system gives when the
        // user refuses.
        screen.onRequestPermissionsResult(7001, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(5, answer!!.code)
        // Both failed attempts, the plain one and the refused request, reached the listener with
        // code 5.
        assertEquals(listOf<Int?>(5, 5), registrations.map { it.second })

        // A disabled push registration does not look at notifications.
        assertNull(register(push, PushConfiguration(false, true)))
    }

    @Test
    fun guardsGiveOneTenAndTwo() {
        val push = newPush()
        // Before init, queries fail with code 10; init is called only after this check.
        assertEquals(10, query<PushConfiguration> { push.queryPush(activity, it) }.second!!.code)
        push.init()
        signIn(null, null)
        assertEquals(2, query<GamebasePushTokenInfo> { push.queryTokenInfo(activity, it) }.second!!.code)
        assertNull(push.getNotificationOptions(activity))
        // With launchingConfig cleared by reflection, registration fails with code 1; the listener
        // holds only that entry because the earlier calls were queries.
        setField(GamebaseCore.getInstance(), "launchingConfig", null)
        assertEquals(1, register(push, PushConfiguration(true, false))!!.code)
        assertEquals(listOf<Int?>(1), registrations.map { it.second })
    }
}
