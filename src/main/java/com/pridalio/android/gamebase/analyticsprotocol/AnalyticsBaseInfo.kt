/*
 * The app and session that every analytics request names.
 */
package com.pridalio.android.gamebase.analyticsprotocol

class AnalyticsBaseInfo(
    val appId: String,
    val appVersion: String,
    val serverApiVersion: String
) {
    var userId: String? = null
    var accessToken: String? = null
    var tokenType: String? = null
    var provider: String? = null
}
