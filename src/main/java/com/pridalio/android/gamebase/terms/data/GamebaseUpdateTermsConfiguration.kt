/*
 * The user's answer to one version of the terms: agreed or not, per content.
 */
package com.pridalio.android.gamebase.terms.data

import com.pridalio.android.gamebase.base.ValueObject

class GamebaseUpdateTermsConfiguration(
    val termsSeq: Int,
    val termsVersion: String?,
    val contents: List<Content>
) : ValueObject() {
    class Content(val termsContentSeq: Int, val agreed: Boolean)
}
