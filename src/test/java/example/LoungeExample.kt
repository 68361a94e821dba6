/*
 * Uses the lounge SDK as a host game does, against a sign-in server and a lounge API server on
 * loopback. run starts both servers and sets the SDK's address properties before building the game
 * activity, whose onCreate initializes the SDK and puts a game id while no user is logged in.
 * Opening the lounge from the menu starts a screen, and the run waits both for that screen and for
 * the game id to reach the server.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import app.api.ApiGroup
import app.api.LoungeApiServer
import com.navercorp.nid.oauth.network.SignInServer
import com.navercorp.nng.android.sdk.NNGCallbackListener
import com.navercorp.nng.android.sdk.NNGLink
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The lounge SDK as a host game uses it, over the sign-in and lounge API stand-ins in stubs/.
 * Run: mvn -B test -Dtest=LoungeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class LoungeExample {
    /** The game's activity: sets the SDK up when created, opens the lounge from its menu. */
    class GameActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // These ids and this secret match what both servers in run are built with.
            NNGLink.initModule(this, "lounge-1", "client-1", "secret-1")
            println("initModule -> initialized ${NNGLink.checkInitialized()}, SDK ${NNGLink.getSdkVersionName()}")
            NNGLink.setSdkLoadListener(object : NNGCallbackListener {
                override fun onSdkLoaded() = println("listener: lounge screen up")
                override fun onSdkUnloaded() = println("listener: lounge screen closed")
                override fun onFeedPosted(boardId: Int) = println("listener: feed posted on board $boardId")
            })
            NNGLink.putGameId(this, "player-1")
            println("putGameId(player-1) while logged out -> kept until login")
        }

        fun onLoungeMenu() = NNGLink.startHome(this)
    }

    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        val signIn = SignInServer("client-1", "secret-1")
        System.setProperty("nid.oauth.url", signIn.start())
        val lounge = LoungeApiServer(signIn, "client-1", "lounge-1", "Example lounge", linkedMapOf(1 to "Free"))
        val address = lounge.start()
        // Every API group gets one address, so this single server answers all of them.
        ApiGroup.values().forEach { System.setProperty("lounge.api.real.$it", address) }

        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Delivers the main-thread work posted while the activity was created.
        shadowOf(Looper.getMainLooper()).idle()

        game.onLoungeMenu()
        val screen = await { shadowOf(game).nextStartedActivity }
        println("startHome -> signed in, ${screen.component!!.shortClassName} opens ${screen.getStringExtra("URL")}")
        // Waits until the server has received a game id, the one put in onCreate.
        println("game users on the lounge after login: ${await { lounge.gameUsers.takeIf { it.isNotEmpty() } }}")

        // Builds the started screen from its intent, with the class looked up by name, so that
        // screen is set up when finishSdk runs; it is destroyed afterwards.
        val web = Robolectric.buildActivity(Class.forName(screen.component!!.className).asSubclass(Activity::class.java), screen).setup()
        NNGLink.finishSdk()
        web.destroy()
        lounge.shutdown()
        signIn.shutdown()
    }
}
