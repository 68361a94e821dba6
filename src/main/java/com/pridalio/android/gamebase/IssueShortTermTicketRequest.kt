/*
 * Builds the issueShortTermTicket request for the logged-in user, taking the access token from
 * Gamebase and the API version and app ID from GamebaseSystemInfo at construction time.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo

/**
 * The request class for the issueShortTermTicket API.
 * 
 */
internal class IssueShortTermTicketRequest(
    shortTermsTicketRequestInfo: ShortTermsTicketRequestInfo
) : AuthRequest("issueShortTermTicket",
    Gamebase.getAccessToken(),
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
        // expiresIn is clamped to 1..300 before sending; for example, 0 is sent as 1 and 600 as
        // 300.
        addParameter("expiresIn", shortTermsTicketRequestInfo.expiresIn.clamp())
    }
}
