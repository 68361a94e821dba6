/*
 * Stands in for the game server's terms and image-notice APIs, served through GameBackendStandIn:
 * "queryTerms" answers the app's terms with each member's own agreements, "updateTerms" stores a
 * member's agreements for the current terms version, "getImageNotices" answers the image notice
 * pages set up for the app.
 */
package com.pridalio.android.gamebase.server

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class TermsAndNoticesStandIn(server: GameBackendStandIn) {
    private class Content(val seq: Int, val name: String, val required: Boolean)

    private var termsSeq = 0
    private var termsVersion = ""
    private val contents = ArrayList<Content>()
    /** Per member: the terms version agreed on and the agreed content seqs. */
    private val agreements = ConcurrentHashMap<String, Pair<String, Set<Int>>>()
    private val noticePages = JSONArray()

    init {
        server.addMemberApi("queryTerms") { request -> queryTerms(userId(request)) }
        server.addMemberApi("updateTerms") { request -> updateTerms(userId(request), request) }
        server.addMemberApi("getImageNotices") { JSONObject().put("pageList", noticePages) }
    }

    /** Publishes a new terms version with its contents, as (seq, name, required). */
    @Synchronized
    fun publishTerms(seq: Int, version: String, vararg items: Triple<Int, String, Boolean>) {
        termsSeq = seq
        termsVersion = version
        contents.clear()
        items.forEach { contents.add(Content(it.first, it.second, it.third)) }
    }

    fun addImageNotice(imageUrl: String, clickScheme: String) {
        noticePages.put(JSONObject().put("imageUrl", imageUrl).put("clickScheme", clickScheme))
    }

    /** The content seqs [userId] agreed to in the current version. */
    fun agreedBy(userId: String): Set<Int> =
        agreements[userId]?.takeIf { it.first == termsVersion }?.second.orEmpty()

    private fun userId(request: JSONObject) = request.getJSONObject("parameter").getString("userId")

    @Synchronized
    private fun queryTerms(userId: String): JSONObject {
        val agreed = agreedBy(userId)
        val list = JSONArray()
        contents.forEach {
            list.put(
                JSONObject().put("termsContentSeq", it.seq).put("name", it.name)
                    .put("required", it.required).put("agreed", it.seq in agreed)
            )
        }
        return JSONObject().put("termsSeq", termsSeq).put("termsVersion", termsVersion).put("contents", list)
    }

    @Synchronized
    private fun updateTerms(userId: String, request: JSONObject): JSONObject {
        val terms = request.getJSONObject("payload").getJSONObject("terms")
        if (terms.getInt("termsSeq") == termsSeq && terms.getString("termsVersion") == termsVersion) {
            val sent = terms.getJSONArray("contents")
            val agreed = (0 until sent.length()).map { sent.getJSONObject(it) }
                .filter { it.getBoolean("agreed") }.map { it.getInt("termsContentSeq") }.toSet()
            agreements[userId] = termsVersion to agreed
        }
        return JSONObject().put("termsSeq", termsSeq)
    }
}
