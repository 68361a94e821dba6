/*
 * The store purchase SDK as the Gamebase purchase manager uses it; every answer comes once to its
 * callback.
 */
package com.pridalio.android.gamebase.base.purchase

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject

/**
 * Declares the store purchase SDK as the purchase manager calls it. init reports failure by
 * returning a GamebaseException; every other call answers asynchronously through a
 * GamebaseDataCallback. Items, receipts and subscription statuses come back in the shared
 * purchasable types. The three purchase queries take a PurchasableConfiguration that says whether
 * purchases of all stores are read.
 */
interface GamebaseToastPurchasable {
    fun init(configuration: GamebaseToastIapConfiguration): GamebaseException?

    fun requestProductDetails(activity: Activity?, storeCode: String, callback: GamebaseDataCallback<List<PurchasableItem>>)

    /**
     * Buys an item named by its item sequence number.
     */
    fun requestPurchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        userInfo: JSONObject,
        callback: GamebaseDataCallback<PurchasableReceipt>
    )

    /**
     * Buys an item named by both its market item id and its Gamebase product id; payload may be
     * null.
     */
    fun requestPurchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        userInfo: JSONObject,
        payload: String?,
        callback: GamebaseDataCallback<PurchasableReceipt>
    )

    /**
     * The queries accept a null activity, while both purchase calls need one.
     */
    fun requestActivatedPurchases(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    )

    fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    )

    /**
     * Each status carries a market item id and a status description.
     */
    fun requestSubscriptionsStatus(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>
    )
}
