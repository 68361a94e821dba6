/*
 * A lounge web page to open: its full URL.
 */
package com.navercorp.nng.android.core.api.entity

class WebViewCall(val url: String)
