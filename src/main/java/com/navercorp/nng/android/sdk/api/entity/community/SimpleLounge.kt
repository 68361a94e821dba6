/*
 * The lounge the caller belongs to.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class SimpleLounge(val loungeId: String, val name: String?)
