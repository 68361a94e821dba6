/*
 * Checks standalone helpers under Robolectric. It covers turning a server error header into a
 * GamebaseException cause chain and building contact parameters and URLs. It also covers Version
 * ordering, and manifest and resource readers that return a value with an optional error. Each
 * test needs no server; the contact test only initializes the core so that system info is
 * available.
 */
package com.pridalio.android.gamebase

import android.os.Bundle
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.util.ManifestUtility
import com.pridalio.android.gamebase.base.util.ResourceUtility
import com.pridalio.android.gamebase.base.util.Version
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.protocol.ApiResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun nestedServerErrorsBecomeTheCauseChain() {
        // The header nests traceError four levels deep; the third level has no throwPoint or
        // resultCode, and the fourth has only a throwPoint.
        val header = JSONObject().put("transactionId", "t").put("isSuccessful", false)
            .put("resultCode", -4010204).put("resultMessage", "invalid member").put("throwPoint", "gateway")
            .put("traceError", JSONObject().put("throwPoint", "member").put("resultCode", -9).put("resultMessage", "no row")
                .put("traceError", JSONObject().put("resultMessage", "inner")
                    .put("traceError", JSONObject().put("throwPoint", "db"))))
        // The caller supplies the domain; the header's resultCode -4010204 maps to Gamebase code
        // 6.
        val e = ApiResponse(JSONObject().put("header", header).toString()).toGamebaseException("client", "heartbeat")

        assertEquals("client", e.domain)
        assertEquals(6, e.code)
        // Walks the cause links until one is null, collecting each GamebaseException.
        val chain = generateSequence(e.cause as GamebaseException?) { it.cause as GamebaseException? }.toList()
        // The first cause comes from the header itself, each traceError adds one more, a level
        // without throwPoint gives a null domain and code -1, and the throwPoint-only level adds
        // no link, so the chain has three entries.
        assertEquals(listOf("gateway", "member", null), chain.map { it.domain })
        assertEquals(listOf(-4010204, -9, -1), chain.map { it.code })
        assertEquals(listOf("invalid member", "no row", "inner"), chain.map { it.message })
    }

    @Test
    fun contactParametersAndUrl() {
        // An empty launching URL is enough here, since only client and system information is read.
        GamebaseCore.getInstance().initialize(app, GamebaseConfiguration(APP_ID, "1.2.3", "v1", ""))
        val info = GamebaseSystemInfo.getInstance()
        // The map value is expected back URL-encoded as JSON under extraData.
        val params = buildContactParams("GAMEBASE", info, ContactConfiguration(mapOf("room" to "a b")))

        // For the GAMEBASE type, exactly these nine keys are produced.
        assertEquals(setOf("clientVersion", "sdkVersion", "deviceModel", "osVersion", "deviceCountryCode",
            "usimCountryCode", "osCode", "storeCode", "extraData"), params.keys)
        assertEquals("1.2.3", params["clientVersion"])
        assertEquals("GG", params["storeCode"])
        assertEquals("AOS", params["osCode"])
        assertEquals("a b", JSONObject(URLDecoder.decode(params["extraData"], "utf-8")).getString("room"))
        // Any other type, such as TOAST, gives an empty map.
        assertTrue(buildContactParams("TOAST", info).isEmpty())

        // The type must match "GAMEBASE" exactly, case included; CUSTOM, lowercase gamebase and
        // TOAST with a null reserved value are all refused.
        assertTrue(isContactEnabled("GAMEBASE", "svc", "r"))
        assertFalse(isContactEnabled("TOAST", "svc", null))
        assertFalse(isContactEnabled("CUSTOM", "svc", "r"))
        assertFalse(isContactEnabled("gamebase", "svc", "r"))

        // appendQuery joins with & when the URL already has a query; on a bare URL, the leading &
        // becomes ?.
        assertEquals("page?a=1&b=2&c=3", appendQuery("page?a=1", buildQueryString(linkedMapOf("b" to "2", "c" to "3"))))
        assertEquals("page?b=2", appendQuery("page", "&b=2"))
        // Spaces encode as +, while an existing %20 is left alone rather than encoded twice.
        assertEquals("a+b", "a b".encodeUrlParam())
        assertEquals("a%20b", "a%20b".encodeUrlParam())
    }

    @Test
    fun versionsCompareByNumberThenText() {
        // Number parts compare as numbers (10 > 9), not as text.
        assertTrue(Version("1.10.0") > Version("1.9.5"))
        // A release ranks above any pre-release of the same number, and pre-release suffixes
        // compare as text, so beta-2 > beta-1.
        assertTrue(Version("1.0.0") > Version("1.0.0-beta"))
        assertTrue(Version("1.0.0-alpha") < Version("1.0.0-beta"))
        assertTrue(Version("1.0.0-beta-2") > Version("1.0.0-beta-1"))
        // Missing trailing parts count as zero, so "1.2" equals "1.2.0" and "2" equals "2.0.0".
        assertEquals(Version("1.2"), Version("1.2.0"))
        assertEquals(0, Version("2.0.0").compareTo(Version("2")))
    }

    @Test
    fun manifestReaderGivesValueOrDefaultWithError3() {
        // Replaces the application's manifest meta-data in Robolectric's package manager.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("zone", "real")
                putString("blank", " ")
                putBoolean("debug", true)
            }

        // A present value comes back with a null error.
        assertEquals(Pair("real", null), ManifestUtility.getString(app, "zone", "alpha"))
        assertEquals(Pair(true, null), ManifestUtility.getBoolean(app, "debug", false))
        // A blank string counts as missing: the default comes back with error code 3.
        val blank = ManifestUtility.getString(app, "blank", "alpha")
        assertEquals("alpha", blank.first)
        assertEquals(3, blank.second!!.code)
        val missing = ManifestUtility.getBoolean(app, "missing", false)
        assertEquals(false, missing.first)
        assertEquals(3, missing.second!!.code)
    }

    @Test
    fun resourceReaderGivesValueOrDefaultWithError3() {
        // Resources are looked up by name; a found string comes back with a null error.
        val found = ResourceUtility.getString(app, "ban_user_message", null)
        assertEquals(app.getString(com.pridalio.android.gamebase.base.R.string.ban_user_message), found.first)
        assertNull(found.second)

        // A missing resource returns the given fallback with error code 3, for strings and
        // booleans alike.
        val missing = ResourceUtility.getString(app, "no_such_text", "fallback")
        assertEquals("fallback", missing.first)
        assertEquals(3, missing.second!!.code)
        assertEquals(3, ResourceUtility.getBoolean(app, "no_such_flag", true).second!!.code)
    }
}
