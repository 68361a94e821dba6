/*
 * The id a written feed got.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class FeedWriteResponse(val feedId: Long)
