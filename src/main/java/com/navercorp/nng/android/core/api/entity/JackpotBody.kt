/*
 * One log event for the log collectors: its name and its values. The values' declared type is
 * the one GsonHolder's MapNumberAdaptor is registered for, so whole numbers stay whole when a
 * stored event is read back.
 */
package com.navercorp.nng.android.core.api.entity

data class JackpotBody(val eventName: String, val params: Map<String, @JvmWildcard Any>)
