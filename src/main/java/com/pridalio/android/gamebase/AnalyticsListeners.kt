/*
 * Listeners of AnalyticsManager; each hears the results of one kind of analytics request.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * Has no members; it only gives every listener kind below one common supertype.
 */
interface AnalyticsListener

/**
 * Declared as a fun interface, so Kotlin callers can pass a lambda where a listener is expected.
 */
fun interface UserIdListener : AnalyticsListener {
    fun onUserIdMismatch(message: String)
}

fun interface UserDataListener : AnalyticsListener {
    /**
     * Results arrive as nullable values beside a nullable GamebaseException, so a listener has to
     * check which of them it got.
     */
    fun onSetGameUserData(userLevel: Int?, data: GameUserData?, e: GamebaseException?)
}

fun interface LevelUpListener : AnalyticsListener {
    fun onSetLevelUpData(userLevel: Int?, data: LevelUpData?, e: GamebaseException?)
}

fun interface StringDataListener : AnalyticsListener {
    /**
     * Reports a finished purchase by its payment sequence, carried as a string, together with the
     * user's level.
     */
    fun onCompletePurchase(userLevel: Int?, paymentSeq: String?, e: GamebaseException?)
}

fun interface PurchaseListener : AnalyticsListener {
    /**
     * Every purchase detail is a separate nullable argument, from the app key and store code to
     * the receipt.
     */
    fun onPurchase(
        iapAppKey: String?,
        storeCode: String?,
        purchaseTime: Long?,
        currency: String?,
        value: String?,
        receipt: PurchasableReceipt?,
        userLevel: Int?,
        e: GamebaseException?
    )
}
