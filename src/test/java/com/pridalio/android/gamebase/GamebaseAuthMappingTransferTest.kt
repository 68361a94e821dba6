/*
 * Checks account mapping and transfer accounts in the auth layer, using helpers inherited from
 * AuthTestBase. data gives a pair of result and GamebaseException from a callback call, done gives
 * only the exception, and code reads an exception's code. A mapping conflict fails with code 3302
 * and carries a JSON ticket in the "forcingMappingTicket" extra, which the forced-mapping calls
 * can then use. tearDown calls close after every test.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.transfer.data.RenewalModeType
import com.pridalio.android.gamebase.auth.transfer.data.RenewalTargetType
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class GamebaseAuthMappingTransferTest : AuthTestBase() {
    @After
    fun tearDown() = close()

    /**
     * The !! throws if e is null; otherwise the 3302 check has already passed and the ticket is
     * parsed from the extra.
     */
    private fun ticketOf(e: GamebaseException?): ForcingMappingTicket {
        assertEquals(3302, code(e))
        return ValueObject.fromJson(e!!.getExtra("forcingMappingTicket"), ForcingMappingTicket::class.java)!!
    }

    /** Logs in a second member (a google account given by credential) and logs it out again. */
    private fun otherMemberWithGoogle(): String {
        val id = data<AuthToken> { auth.loginWithIdPCredential(activity, credential("google", "acct-b"), it) }.first!!.userId!!
        assertNull(done { auth.logout(activity, null, it) })
        return id
    }

    @Test
    fun guestMapsProvidersByLoginAndByCredentialThenRemovesOne() {
        val guest = login("guest")
        val (token, e) = data<AuthToken> { auth.addMappingWithIdPLogin(activity, "google", null, it) }
        assertNull(e)
        assertEquals(guest.userId, token!!.userId)
        // Sorted because the order of the keys is not what is being checked.
        assertEquals(listOf("google", "guest"), auth.authMappingKeys!!.sorted())
        assertEquals("google", auth.lastLoggedInProvider)
        assertEquals("g3", auth.lastLoggedInThirdIdPCode)
        assertNull(auth.initialize(activity, false, true))
        // The third-IdP code survives a fresh initialize.
        assertEquals("g3", auth.lastLoggedInThirdIdPCode)
        assertNull(data<AuthToken> { auth.loginWithLastToken(activity, null, it) }.second)

        assertNull(data<AuthToken> { auth.addMappingWithIdPCredential(activity, credential("google", "acct-c"), it) }.second)
        // Removing google leaves only the guest mapping, and the user id does not change.
        assertNull(done { auth.removeMapping(activity, "google", it) })
        assertEquals(listOf("guest"), auth.authMappingKeys)
        assertEquals(guest.userId, auth.userId)
    }

    @Test
    fun conflictGivesTicketAndForcedMappingByTicket() {
        val other = otherMemberWithGoogle()
        login("guest")
        val ticket = ticketOf(data<AuthToken> { auth.addMappingWithIdPCredential(activity, credential("google", "acct-b"), it) }.second)
        assertEquals(other, ticket.mappedUserId)
        // After the conflict the auth layer skips IdP logout.
        assertTrue(auth.isSkipIdpLogout)

        val (token, e) = data<AuthToken> { auth.addMappingForciblyWithTicket(activity, ticket, it) }
        assertNull(e)
        assertEquals(listOf("google", "guest"), token!!.authMappingInfoKeyList!!.sorted())
    }

    @Test
    fun forcedMappingByLoginAndByCredential() {
        // This google login uses an account other than "acct-b", so it creates a member of its
        // own. That member's id is expected in the first ticket below.
        val standIn = data<AuthToken> { auth.loginWithProvider(activity, "google", null, it) }.first!!.userId
        assertNull(done { auth.logout(activity, null, it) })
        otherMemberWithGoogle()
        login("guest")

        val byLogin = ticketOf(data<AuthToken> { auth.addMappingWithIdPLogin(activity, "google", null, it) }.second)
        assertEquals(standIn, byLogin.mappedUserId)
        assertNull(data<AuthToken> { auth.addMappingForciblyWithIdPLogin(activity, "google", byLogin.forcingMappingKey, null, it) }.second)

        val byCredential = ticketOf(data<AuthToken> { auth.addMappingWithIdPCredential(activity, credential("google", "acct-b"), it) }.second)
        val (token, e) = data<AuthToken> {
            auth.addMappingForciblyWithIdPCredential(activity, credential("google", "acct-b"), byCredential.forcingMappingKey, it)
        }
        assertNull(e)
        // Three mappings: guest and the two forced google mappings.
        assertEquals(3, token!!.authMappingList!!.size)
    }

    @Test
    fun transferAccountIssueQueryRenewAndTransfer() {
        val guest = login("guest")
        val issued = data<TransferAccountInfo> { auth.askTransferAccountForUser(it) }.first!!.account!!
        assertEquals(issued.id, data<TransferAccountInfo> { auth.askTransferAccountInfo(it) }.first!!.account!!.id)
        val renew = TransferAccountRenewConfiguration(RenewalModeType.AUTO, RenewalTargetType.PASSWORD, null, null)
        val renewed = data<TransferAccountInfo> { auth.renewTransferAccount(renew, it) }.first!!.account!!
        // Renewal keeps the account id and replaces the password.
        assertEquals(issued.id, renewed.id)
        assertNotEquals(issued.password, renewed.password)
        val manual = TransferAccountRenewConfiguration(RenewalModeType.MANUAL, RenewalTargetType.PASSWORD, null, "no spaces")
        // The MANUAL renewal with "no spaces" fails with code 3.
        assertEquals(3, code(data<TransferAccountInfo> { auth.renewTransferAccount(manual, it) }.second))

        // Another device: no session, another guest id.
        assertNull(done { auth.logout(activity, null, it) })
        // Removing the stored guest token makes the next initialize start without this device's
        // guest key.
        PreferencesUtil.remove("auth_guest_idp_access_token")
        assertNull(auth.initialize(activity, false, true))
        // The password from before the renewal no longer works.
        assertTrue(data<AuthToken> { auth.transferAccountWithIdPLogin(renewed.id, issued.password, it) }.second != null)
        val (token, e) = data<AuthToken> { auth.transferAccountWithIdPLogin(renewed.id, renewed.password, it) }
        assertNull(e)
        // The transfer brings back the original guest user. A later guest login on this device
        // gets that same id.
        assertEquals(guest.userId, token!!.userId)
        assertEquals(guest.userId, auth.userId)
        assertEquals("guest", auth.lastLoggedInProvider)
        assertNull(done { auth.logout(activity, null, it) })
        assertEquals(guest.userId, login("guest").userId)
    }
}
