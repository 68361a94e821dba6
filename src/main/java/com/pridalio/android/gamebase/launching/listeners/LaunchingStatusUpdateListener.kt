/*
 * Hears a change of the launching status.
 */
package com.pridalio.android.gamebase.launching.listeners

import com.pridalio.android.gamebase.launching.data.LaunchingStatus

interface LaunchingStatusUpdateListener {
    fun onUpdate(status: LaunchingStatus)
}
