/*
 * Stands in for the game backend's authentication API (part of GameBackendStandIn's WebSocket
 * API): members made on first login with an identity provider account, their sessions (access
 * tokens, shared with GameBackendStandIn's member table), the provider accounts mapped to each
 * member, forced mapping keys, withdrawal, temporary withdrawal and transfer accounts.
 */
package com.pridalio.android.gamebase.server

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * answer handles one request at a time. idPLogin, tokenLogin and transferAccountWithIdPLogin open
 * sessions without needing one; every other API refuses a banned userId, then one whose header
 * accessToken differs from its members entry. Provider accounts are keyed "idPCode:accessToken",
 * so the same pair always reaches the same member. session writes its token into the members map
 * shared with GameBackendStandIn, so each login replaces the member's previous token, while the
 * mapping calls keep the current one. removeMapping refuses to remove a member's last provider,
 * and a forcing key is spent on its first use, matched or not.
 */
class AuthApiStandIn(
    private val members: MutableMap<String, String>,
    private val banned: MutableMap<String, Pair<String, String>>
) {
    private class TransferAccount(val userId: String, var id: String, var password: String, val expirationDate: Long)

    /** Provider account ("idPCode:accessToken") -> member. */
    private val accounts = ConcurrentHashMap<String, String>()
    private val forcingKeys = ConcurrentHashMap<String, String>()
    private val gracePeriods = ConcurrentHashMap<String, Long>()
    private val transferAccounts = ConcurrentHashMap<String, TransferAccount>()

    /** The reply to [apiId], without the transaction id. */
    @Synchronized
    fun answer(apiId: String, request: JSONObject): JSONObject {
        val header = request.getJSONObject("header")
        val parameter = request.getJSONObject("parameter")
        val payload = request.getJSONObject("payload")
        val userId = parameter.optString("userId")
        if (apiId == "idPLogin") {
            val idP = payload.getJSONObject("idPInfo")
            val key = account(idP.getString("idPCode"), idP.getString("accessToken"))
            return session(accounts.getOrPut(key) { UUID.randomUUID().toString() })
        }
        if (apiId == "tokenLogin") {
            val member = members.entries.firstOrNull { it.value == parameter.optString("accessToken") }?.key
                ?: return failure(INVALID_TOKEN, "invalid token")
            return session(member)
        }
        if (apiId == "transferAccountWithIdPLogin") {
            val account = payload.getJSONObject("account")
            val transfer = transferAccounts.values.firstOrNull { it.id == account.optString("id") }
            if (transfer == null || transfer.password != account.optString("password")) {
                return failure(TRANSFER_REFUSED, "wrong transfer account id or password")
            }
            val idP = payload.getJSONObject("idPInfo")
            accounts[account(idP.getString("idPCode"), idP.getString("accessToken"))] = transfer.userId
            return session(transfer.userId)
        }
        if (userId in banned) {
            return ban(userId)
        }
        if (members[userId] == null || members[userId] != header.optString("accessToken")) {
            return failure(GameBackendStandIn.INVALID_MEMBER, "invalid member")
        }
        return when (apiId) {
            "logout" -> success(null).also { members.remove(userId) }
            "withdraw" -> success(null).also {
                members.remove(userId)
                accounts.values.removeAll { it == userId }
                transferAccounts.remove(userId)
            }
            "addMapping" -> {
                val idP = payload.getJSONObject("idPInfo")
                val key = account(idP.getString("idPCode"), idP.getString("accessToken"))
                val owner = accounts[key]
                if (owner != null && owner != userId) {
                    val forcingKey = UUID.randomUUID().toString()
                    forcingKeys[forcingKey] = key
                    return failure(ALREADY_MAPPED, "mapped to another member")
                        .put("body", JSONObject().put("forcingMappingKey", forcingKey).put("mappedUserId", owner))
                }
                accounts[key] = userId
                session(userId, members.getValue(userId))
            }
            "addMappingForcibly" -> {
                val token = payload.getJSONObject("tokenInfo")
                val key = account(token.optString("idPCode"), token.optString("accessToken"))
                if (forcingKeys.remove(parameter.optString("forcingMappingKey")) != key) {
                    return failure(INVALID_FORCING_KEY, "invalid forcing mapping key")
                }
                accounts[key] = userId
                session(userId, members.getValue(userId))
            }
            "removeMapping" -> {
                val idPCode = parameter.getString("idPCode")
                val mapped = accounts.filter { it.value == userId }.keys
                val removed = mapped.filter { it.startsWith("$idPCode:") }
                if (removed.isEmpty() || removed.size == mapped.size) {
                    return failure(REMOVE_MAPPING_REFUSED, "no such mapping, or the last one")
                }
                removed.forEach { accounts.remove(it) }
                session(userId, members.getValue(userId))
            }
            "temporaryWithdrawal" -> {
                val gracePeriodDate = System.currentTimeMillis() + GRACE_PERIOD
                gracePeriods[userId] = gracePeriodDate
                success(JSONObject().put("gracePeriodDate", gracePeriodDate))
            }
            "cancelTemporaryWithdrawal" ->
                if (gracePeriods.remove(userId) != null) success(null)
                else failure(NOT_TEMPORARILY_WITHDRAWN, "no temporary withdrawal")
            "issueTransferAccount" -> transferInfo(transferAccounts.getOrPut(userId) {
                TransferAccount(userId, random(), random(), System.currentTimeMillis() + GRACE_PERIOD)
            }, true)
            "getTransferAccount" -> transferAccounts[userId]?.let { transferInfo(it, false) }
                ?: failure(NO_TRANSFER_ACCOUNT, "no transfer account")
            "renewTransferAccount" -> {
                val transfer = transferAccounts[userId] ?: return failure(NO_TRANSFER_ACCOUNT, "no transfer account")
                val account = payload.getJSONObject("account")
                val auto = payload.getString("renewalModeType") == "AUTO"
                if (payload.getString("renewalTargetType") == "ID_PASSWORD") {
                    // In AUTO mode the password gets a new random 8-character value, and so does
                    // the id when the target is ID_PASSWORD; otherwise the values in the request
                    // are taken.
                    transfer.id = if (auto) random() else account.optString("id")
                }
                transfer.password = if (auto) random() else account.optString("password")
                transferInfo(transfer, true)
            }
            else -> failure(GameBackendStandIn.UNKNOWN_API, "unknown api $apiId")
        }
    }

    /** A new session for [userId] (banned members get the ban instead). */
    private fun session(userId: String, accessToken: String = UUID.randomUUID().toString()): JSONObject {
        if (userId in banned) {
            return ban(userId)
        }
        members[userId] = accessToken
        val mappings = JSONArray()
        accounts.filter { it.value == userId }.keys.forEach {
            mappings.put(JSONObject().put("idPCode", it.substringBefore(':')))
        }
        return success(
            JSONObject().put("userId", userId).put("accessToken", accessToken).put("authMappingList", mappings)
        )
    }

    private fun ban(userId: String) = failure(GameBackendStandIn.BANNED_MEMBER, "banned member").put(
        "body", JSONObject().put("userId", userId).put("banType", banned.getValue(userId).first)
            .put("beginDate", System.currentTimeMillis()).put("message", banned.getValue(userId).second)
    )

    private fun transferInfo(transfer: TransferAccount, withPassword: Boolean): JSONObject {
        val account = JSONObject().put("id", transfer.id)
        if (withPassword) {
            account.put("password", transfer.password)
        }
        return success(JSONObject().put("account", account).put("condition", JSONObject().put("expirationDate", transfer.expirationDate)))
    }

    private fun account(idPCode: String, accessToken: String) = "$idPCode:$accessToken"

    private fun random() = UUID.randomUUID().toString().substring(0, 8)

    private fun success(body: JSONObject?) = JSONObject()
        .put("header", JSONObject().put("isSuccessful", true).put("resultCode", 0).put("resultMessage", "SUCCESS"))
        .put("body", body ?: JSONObject.NULL)

    private fun failure(resultCode: Int, message: String) = JSONObject()
        .put("header", JSONObject().put("isSuccessful", false).put("resultCode", resultCode).put("resultMessage", message))

    companion object {
        val APIS = setOf(
            "idPLogin", "tokenLogin", "logout", "withdraw", "addMapping", "addMappingForcibly", "removeMapping",
            "temporaryWithdrawal", "cancelTemporaryWithdrawal", "issueTransferAccount", "getTransferAccount",
            "renewTransferAccount", "transferAccountWithIdPLogin"
        )
        const val INVALID_TOKEN = -4010003
        const val ALREADY_MAPPED = -4010302
        const val INVALID_FORCING_KEY = -4010303
        const val REMOVE_MAPPING_REFUSED = -4010304
        const val NOT_TEMPORARILY_WITHDRAWN = -4010401
        const val NO_TRANSFER_ACCOUNT = -4010501
        const val TRANSFER_REFUSED = -4010502
        private const val GRACE_PERIOD = 7L * 24 * 60 * 60 * 1000
    }
}
