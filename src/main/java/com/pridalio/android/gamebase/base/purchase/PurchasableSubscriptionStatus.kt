/*
 * The status of one of the user's subscriptions, as the store reports it.
 */
package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.entity.PurchasableEntity

class PurchasableSubscriptionStatus(marketItemId: String?, val statusDescription: String?) : PurchasableEntity(marketItemId)
