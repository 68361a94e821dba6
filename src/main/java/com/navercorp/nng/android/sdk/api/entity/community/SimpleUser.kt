/*
 * The caller as a lounge member.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class SimpleUser(val memberId: String, val nickname: String?)
