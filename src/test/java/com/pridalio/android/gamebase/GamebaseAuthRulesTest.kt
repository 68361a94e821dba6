/*
 * Checks auth rules that involve more than one call. While a login is running, overlapping logins
 * are turned away and the running login still finishes. Failed mapping calls to an unconfigured
 * provider leave later mappings working. Auth listeners hear a login and then its logout. A
 * mapping the server refuses removes the provider profile it had just added.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.base.GamebaseException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
internal class GamebaseAuthRulesTest : AuthTestBase() {
    /**
     * Closes the socket client and the server. JUnit builds a new AuthTestBase for each test, and
     * each one connects again.
     */
    @After
    fun tearDown() = close()

    @Test
    fun rejectedCallsLeaveTheRunningLoginLocked() {
        // Uses a concurrent list because callbacks add to it while awaitMain's predicate reads its
        // size.
        val results = CopyOnWriteArrayList<Pair<AuthToken?, GamebaseException?>>()
        // Three logins start back to back, before any of them has finished.
        repeat(3) { auth.loginWithProvider(activity, "guest", null) { token, e -> results.add(token to e) } }
        awaitMain { results.size == 3 }

        // The two rejected calls answer first, each with 3010, and the first login answers last
        // with a real user. Being rejected neither cancels nor unlocks the login that is running.
        assertEquals(listOf(3010, 3010), results.take(2).map { it.second!!.code })
        assertNotNull(results[2].first!!.userId)
        // Exactly one idPLogin request reached the server, so the rejected calls sent nothing.
        assertEquals(1, server.requests.count { it.getJSONObject("header").getString("apiId") == "idPLogin" })
    }

    @Test
    fun unconfiguredProviderAnswers3202AndUnlocks() {
        login("guest")
        // Facebook is missing from the idpInfo that AuthTestBase registers, which lists only guest
        // and google.
        val unknown = credential("facebook", "t")
        // The credential mapping, forced credential mapping and ticket mapping entry points each
        // answer 3202 for the unconfigured provider.
        assertEquals(3202, code(data<AuthToken> { auth.addMappingWithIdPCredential(activity, unknown, it) }.second))
        assertEquals(3202, code(data<AuthToken> { auth.addMappingForciblyWithIdPCredential(activity, unknown, "k", it) }.second))
        val ticket = ForcingMappingTicket("k", "u", "facebook", "t")
        assertEquals(3202, code(data<AuthToken> { auth.addMappingForciblyWithTicket(activity, ticket, it) }.second))
        // A null credential answers 3, a different code from the unknown-provider case.
        assertEquals(3, code(data<AuthToken> { auth.addMappingWithIdPCredential(activity, null, it) }.second))

        // A google mapping still succeeds afterwards, so none of the failed calls left the service
        // locked.
        assertNull(data<AuthToken> { auth.addMappingWithIdPCredential(activity, credential("google", "acct-x"), it) }.second)
    }

    @Test
    fun listenersHearTheSessionAndItsEnd() {
        val heard = CopyOnWriteArrayList<Pair<String?, String?>>()
        auth.addAuthListener(object : LifecycleTracker.AuthTokenListener {
            override fun onAuthTokenUpdate(token: AuthToken?, providerName: String?, thirdIdPCode: String?) {
                heard.add(token?.userId to providerName)
            }
        })
        // The listener is added before the login, so it hears the login as well as the logout.
        val userId = login("google").userId
        assertNull(done { auth.logout(activity, null, it) })
        // The service is a singleton, so the listener is removed to keep it out of later tests.
        auth.clearAuthListeners()

        // The exact list holds two entries in order: the login with its user and provider, then
        // the logout as a null token with a null provider.
        assertEquals(listOf(userId to "google", null to null), heard)
    }

    @Test
    fun mappingFailureLogsTheAddedProviderOut() {
        login("guest")
        // Banning the logged-in member makes the server refuse the next mapping request.
        server.banMember(auth.userId!!)
        // The google sign-in runs before the server refuses the mapping, and the refusal answers
        // 7.
        assertEquals(7, code(data<AuthToken> { auth.addMappingWithIdPLogin(activity, "google", null, it) }.second))
        // No google profile remains, so the provider that was just signed in is logged out again.
        assertNull(auth.getAuthProviderProfile("google"))
    }
}
