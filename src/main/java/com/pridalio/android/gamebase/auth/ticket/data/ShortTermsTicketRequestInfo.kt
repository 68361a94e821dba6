/*
 * What a short-term ticket is asked for: the user, the purpose and its lifetime in seconds.
 */
package com.pridalio.android.gamebase.auth.ticket.data

data class ShortTermsTicketRequestInfo(val userId: String, val purpose: String, val expiresIn: Int)
