/*
 * Exercises the auth service directly on a fresh AuthTestBase session. The tests cover guest and
 * google login, resuming the stored token, rejected logins, the ban dialog, logout, and
 * withdrawal. Each test reads the outcome from session getters on the service and from the
 * requests the server recorded. Where a call fails, each test checks only its error code.
 */
package com.pridalio.android.gamebase

import android.app.AlertDialog
import com.pridalio.android.gamebase.auth.AuthProviderManager
import com.pridalio.android.gamebase.auth.data.AuthToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
internal class GamebaseAuthServiceTest : AuthTestBase() {
    @After
    fun tearDown() = close()

    @Test
    fun guestLoginMakesTheSession() {
        val token = login("guest")

        // The session getters must agree with the token the login callback returned.
        assertNotNull(token.userId)
        assertTrue(auth.isLoggedIn())
        assertEquals(token.userId, auth.userId)
        assertEquals(token.accessToken, auth.accessToken)
        assertEquals("guest", auth.lastLoggedInProvider)
        // Mapping keys list only the provider used to log in.
        assertEquals(listOf("guest"), auth.authMappingKeys)
        // The guest provider's profile user ID equals the guest IdP access token.
        assertEquals(AuthProviderManager.getGuestIdPAccessToken(), auth.getAuthProviderProfile("guest")!!.getUserId())
        assertNull(auth.banInfo)
    }

    @Test
    fun loginThroughTheSignInStandInAndWithACredentialMap() {
        // The login helper sends google through the normal provider sign-in flow.
        val google = login("google")
        assertEquals("google", auth.lastLoggedInProvider)
        assertEquals(listOf("google"), auth.authMappingKeys)
        assertNotNull(auth.getAuthProviderProfile("google"))
        // Logout comes first, because a second login while logged in is refused (see
        // loginRejections).
        assertNull(done { auth.logout(activity, null, it) })

        // Logging in with a credential map that carries a different account token gives a
        // different user.
        val (token, e) = data<AuthToken> { auth.loginWithIdPCredential(activity, credential("google", "acct-b"), it) }
        assertNull(e)
        assertNotEquals(google.userId, token!!.userId)
        assertEquals(token.userId, auth.userId)
    }

    @Test
    fun lastTokenLoginResumesTheStoredSession() {
        // Before any login there is no stored token, and the call answers 3103.
        assertEquals(3103, code(data<AuthToken> { auth.loginWithLastToken(activity, null, it) }.second))
        val first = login("guest")

        // Initializing again drops the in-memory session, which isLoggedIn confirms, while the
        // stored token survives for loginWithLastToken.
        assertNull(auth.initialize(activity, false, true))
        assertFalse(auth.isLoggedIn())
        val (token, e) = data<AuthToken> { auth.loginWithLastToken(activity, null, it) }
        assertNull(e)
        assertEquals(first.userId, token!!.userId)
        // The resumed session belongs to the same user but carries a newly issued access token.
        assertNotEquals(first.accessToken, auth.accessToken)

        assertNull(done { auth.logout(activity, null, it) })
        // After logout the call answers 3102, not 3103, which tells it apart from the case where
        // no one has logged in.
        assertEquals(3102, code(data<AuthToken> { auth.loginWithLastToken(activity, null, it) }.second))
    }

    @Test
    fun loginRejections() {
        login("guest")
        // While a guest session is live, logging in with another provider answers 3201.
        assertEquals(3201, code(data<AuthToken> { auth.loginWithProvider(activity, "google", null, it) }.second))
        assertNull(done { auth.logout(activity, null, it) })

        // Facebook is not in the registered idpInfo, so both the provider and the credential paths
        // answer 3202.
        assertEquals(3202, code(data<AuthToken> { auth.loginWithProvider(activity, "facebook", null, it) }.second))
        assertEquals(3202, code(data<AuthToken> { auth.loginWithIdPCredential(activity, credential("facebook", "t"), it) }.second))
        // Adding gamebase_access_token to the same facebook credential makes the call fail with
        // 3002 instead of 3202.
        val resume = credential("facebook", "t").also { it.parameters["gamebase_access_token"] = "g" }
        assertEquals(3002, code(data<AuthToken> { auth.loginWithIdPCredential(activity, resume, it) }.second))
        // A null credential answers 3.
        assertEquals(3, code(data<AuthToken> { auth.loginWithIdPCredential(activity, null, it) }.second))
    }

    @Test
    fun bannedMemberSeesBanDialogBeforeTheError() {
        val userId = login("guest").userId!!
        // The member is banned only after logging out, so the next login is the first to meet the
        // ban.
        assertNull(done { auth.logout(activity, null, it) })
        server.banMember(userId, "PERMANENT", "Banned for abuse.")

        var result: Pair<AuthToken?, com.pridalio.android.gamebase.base.GamebaseException?>? = null
        auth.loginWithProvider(activity, "guest", null) { token, e -> result = token to e }
        // The callback only stores the result, so waiting on the dialog shows that the ban path
        // raises it before any answer.
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // While the dialog is open, the callback has still not been called.
        assertNull(result)
        assertEquals("Banned for abuse.", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Pressing the positive button releases the held callback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { result != null }

        assertEquals(7, code(result!!.second))
        // The ban info is kept for the banned user even though no session was created.
        assertEquals(userId, auth.banInfo!!.userId)
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun logoutEndsProviderAndServerSessions() {
        val token = login("google")
        assertNull(done { auth.logout(activity, null, it) })

        assertFalse(auth.isLoggedIn())
        // The google provider profile is cleared along with the Gamebase session.
        assertNull(auth.getAuthProviderProfile("google"))
        // The last request sent is a logout request, and it carries the user ID of the session
        // that ended.
        assertEquals("logout", server.requests.last().getJSONObject("header").getString("apiId"))
        assertEquals(token.userId, server.requests.last().getJSONObject("parameter").getString("userId"))
        // A second logout, with no session, answers 2.
        assertEquals(2, code(done { auth.logout(activity, null, it) }))
    }

    @Test
    fun withdrawAndTemporaryWithdrawal() {
        val token = login("guest")
        val (info, e) = data { auth.requestTemporaryWithdrawal(it) }
        assertNull(e)
        // The grace period ends in the future, measured in epoch milliseconds.
        assertTrue(info!!.gracePeriodDate > System.currentTimeMillis())
        assertNull(done { auth.cancelTemporaryWithdrawal(it) })
        // A second cancel fails because no withdrawal is pending any more.
        assertNotNull(done { auth.cancelTemporaryWithdrawal(it) })

        // Withdrawing ends the session.
        assertNull(done { auth.withdraw(activity, it) })
        assertFalse(auth.isLoggedIn())
        // The next guest login creates a new user, not the withdrawn one.
        assertNotEquals(token.userId, login("guest").userId)
        assertNull(done { auth.logout(activity, null, it) })
        // Withdrawing with no session answers 2, the same code as logging out with no session.
        assertEquals(2, code(done { auth.withdraw(activity, it) }))
    }
}
