/*
 * Builds the query parameters and URL for the contact page, and decides from the type string and
 * the two id values whether contact is available. buildQueryString produces a string that begins
 * with "&", and appendQuery strips that leading "&" before joining it with "?" or "&" as needed.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.contact.ContactUrlType

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

internal const val DEFAULT_CHARSET = "utf-8"

internal fun String.encodeUrlParam(): String {
    // Input that decoding leaves unchanged is encoded, for example "a b" becomes "a+b". Input that
    // decoding changes, such as "a%20b", is treated as already encoded and returned as is, so
    // values are never encoded twice.
    val decoded = URLDecoder.decode(this, DEFAULT_CHARSET)
    return if (this == decoded) URLEncoder.encode(this, DEFAULT_CHARSET) else this
}

internal fun appendQuery(url: String, query: String?): String {
    val appendQuery = if (query.isNullOrEmpty()) ""
    else if (query.startsWith("&")) query.substring(1)
    else query
    // Uses "&" when the URL already has a query. For example, "page?a=1" with "&b=2" gives
    // "page?a=1&b=2". If the URL cannot be parsed, the presence of "?" decides instead.
    val hasQuery = try {
        val csQuery = URI(url).query
        !csQuery.isNullOrEmpty()
    } catch (e: Exception) {
        url.contains("?")
    }
    var result = url
    if (!appendQuery.isEmpty()) {
        result += if (!hasQuery) "?$appendQuery" else "&$appendQuery"
    }
    return result
}

internal fun buildQueryString(params: Map<String, String>?): String {
    // Every entry is prefixed with "&", so {a=1, b=2} yields "&a=1&b=2" in map order. Keys and
    // values are not encoded here.
    return if (params.isNullOrEmpty()) {
        ""
    } else params.map { "&${it.key}=${it.value}" }.reduce { acc, param ->
        acc + param
    }
}

internal fun buildContactParams(
    csType: String?,
    systemInfo: GamebaseSystemInfo,
    configuration: ContactConfiguration? = null
): HashMap<String, String> {
    val params = HashMap<String, String>()
    // Only the GAMEBASE type fills parameters; every other type returns an empty map. storeCode is
    // skipped when null, and extraData is added as encoded JSON only when it is non-empty.
    when (parseContactUrlType(csType)) {
        ContactUrlType.GAMEBASE -> {
            systemInfo.storeCode?.also {
                params["storeCode"] = it.encodeUrlParam()
            }
            params["clientVersion"] = systemInfo.appVersion.toString().encodeUrlParam()
            params["sdkVersion"] = systemInfo.sdkVersion.encodeUrlParam()
            params["deviceModel"] = systemInfo.deviceModel.encodeUrlParam()
            params["osVersion"] = systemInfo.osVersion.encodeUrlParam()
            params["deviceCountryCode"] = systemInfo.countryCodeOfDevice.encodeUrlParam()
            params["usimCountryCode"] = systemInfo.countryCodeOfUSIM.encodeUrlParam()
            params["osCode"] = systemInfo.osCodeForGamebaseServer.encodeUrlParam()
            configuration?.extraData?.takeIf { it.isNotEmpty() }?.let {
                params["extraData"] = JsonUtil.toJson(it).encodeUrlParam()
            }
        }
        else -> {
        }
    }
    return params
}

internal fun isContactEnabled(csType: String?, serviceId: String?, reserved: String?): Boolean {
    return checkContactEnabled(csType, serviceId, reserved)
}

private fun parseContactUrlType(csType: String?): ContactUrlType {
    // Null or empty input gives NONE. valueOf needs the exact constant name, and any other name
    // gives NOT_DEFINED.
    return if (csType.isNullOrEmpty()) {
        ContactUrlType.NONE
    } else try {
        ContactUrlType.valueOf(csType)
    } catch (e: IllegalArgumentException) {
        ContactUrlType.NOT_DEFINED
    }
}

private fun checkContactEnabled(csType: String?, serviceId: String?, reserved: String?): Boolean {
    val isValidParam = !serviceId.isNullOrEmpty() && !reserved.isNullOrEmpty()
    var isEnabled = false
    val type = parseContactUrlType(csType)
    when (type) {
        // CUSTOM reports false without logging.
        ContactUrlType.CUSTOM -> {
        }
        // GAMEBASE and TOAST count as enabled only when both serviceId and reserved are non-empty.
        ContactUrlType.GAMEBASE, ContactUrlType.TOAST -> isEnabled = isValidParam
        else -> {
            // Every other type, including NONE and NOT_DEFINED, is logged as a warning, passed to
            // sendInternalReport, and reported as disabled.
            val message = "Invalid csType : \"$csType\""
            Logger.w("GamebaseContact", message)
            sendInternalReport("GamebaseContact.requestContactURL", message)
        }
    }
    return isEnabled
}

internal fun reserved() {
    // nop
}
