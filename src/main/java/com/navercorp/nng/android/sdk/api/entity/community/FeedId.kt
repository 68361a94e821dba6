/*
 * The real id of a feed looked up from its temporary id.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class FeedId(val feedId: Long)
