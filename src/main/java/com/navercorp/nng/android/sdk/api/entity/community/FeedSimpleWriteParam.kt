/*
 * A new feed: board, title, body and an optional uploaded image.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class FeedSimpleWriteParam(val boardId: Int, val title: String, val contents: String, val imageUrl: String?)
