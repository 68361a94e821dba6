/*
 * What the caller may do on a feed's board.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class BoardAuthority(val readable: Boolean, val writable: Boolean)
