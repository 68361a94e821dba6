/*
 * The server's answer to a temporary withdrawal: when the grace period ends (epoch milliseconds).
 */
package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.ValueObject

data class TemporaryWithdrawalInfo(val gracePeriodDate: Long = 0) : ValueObject()
