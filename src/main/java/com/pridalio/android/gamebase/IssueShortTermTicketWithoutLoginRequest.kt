/*
 * Builds the issueShortTermTicketWithoutLogin request, passing null instead of an access token
 * while the API version and app ID still come from GamebaseSystemInfo.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo

/**
 * The request class for the issueShortTermTicketWithoutLogin API.
 * 
 */
internal class IssueShortTermTicketWithoutLoginRequest(
    shortTermsTicketRequestInfo: ShortTermsTicketRequestInfo
) : AuthRequest("issueShortTermTicketWithoutLogin",
    null,
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId) {

    /**
     * Instantiates a request object with the given information to issue a short term ticket.
     * 
     *
     * @param shortTermsTicketRequestInfo the request information of the short term ticket
     */
    init {
        addParameter("userId", shortTermsTicketRequestInfo.userId)
        addParameter("purpose", shortTermsTicketRequestInfo.purpose)
        // expiresIn goes through the same clamp as the logged-in variant, so 1000 becomes 300 and
        // -5 becomes 1.
        addParameter("expiresIn", shortTermsTicketRequestInfo.expiresIn.clamp())
    }
}
