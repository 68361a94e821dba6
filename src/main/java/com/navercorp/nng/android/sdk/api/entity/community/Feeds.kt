/*
 * One page of a board's feeds.
 */
package com.navercorp.nng.android.sdk.api.entity.community

import com.navercorp.nng.android.sdk.api.entity.paging.Pageable

/**
 * paging is nullable, so a page decoded without paging data still carries its feed list.
 */
data class Feeds(val content: List<Feed>, override val paging: Pageable.Paging?) : Pageable {
    data class Feed(val feedId: Long, val title: String?, val contents: FeedContent?)
}
