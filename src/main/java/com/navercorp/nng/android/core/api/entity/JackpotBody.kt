/*
 * One log event for the log collectors: its name and its values.
 */
package com.navercorp.nng.android.core.api.entity

data class JackpotBody(val eventName: String, val params: Map<String, Any>)
