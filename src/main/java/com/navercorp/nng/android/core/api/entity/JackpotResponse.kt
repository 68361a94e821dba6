/*
 * The log collector's answer: how many events it took.
 */
package com.navercorp.nng.android.core.api.entity

data class JackpotResponse(val accepted: Int)
