/*
 * The app's current terms as the server has them for the user: the terms' seq and version and
 * each content with whether it is required and whether the user agreed to it.
 */
package com.pridalio.android.gamebase.terms.data

import com.pridalio.android.gamebase.base.ValueObject

class GamebaseQueryTermsResult(
    val termsSeq: Int = 0,
    val termsVersion: String? = null,
    val contents: List<Content>? = null
) : ValueObject() {
    class Content(
        val termsContentSeq: Int = 0,
        val name: String? = null,
        val required: Boolean = false,
        val agreed: Boolean = false
    )
}
