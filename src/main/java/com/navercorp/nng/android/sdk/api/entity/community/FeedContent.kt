/*
 * The body of a feed, plain text.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class FeedContent(val text: String)
