/*
 * The game user id a lounge member joins with.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class GameIdParam(val gameId: String)
