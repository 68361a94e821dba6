/*
 * What the purchase module is started with: the context, the purchase app key, the store code and
 * the service zone (alpha, beta or real).
 */
package com.pridalio.android.gamebase.base.purchase

import android.content.Context
import org.json.JSONObject

class GamebaseToastIapConfiguration(
    val context: Context,
    val appKey: String,
    val storeCode: String,
    val serviceZone: String
) {
    fun toPurchaseInitSettings(): JSONObject? = JSONObject()
        .put("appKey", appKey)
        .put("storeCode", storeCode)
        .put("serviceZone", serviceZone)

    override fun toString(): String = toPurchaseInitSettings().toString()
}
