/*
 * A response that comes with its paging next to its content; GsonResponseBodyConverter decodes
 * such a response whole instead of only its content.
 */
package com.navercorp.nng.android.sdk.api.entity.paging

interface Pageable {
    val paging: Paging?

    data class Paging(val page: Int, val size: Int, val totalCount: Int)
}
