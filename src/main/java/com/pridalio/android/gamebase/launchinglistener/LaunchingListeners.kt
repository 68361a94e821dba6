/*
 * Listeners of the launching flow: LaunchingManager.addListener takes any of them and calls the
 * ones that fit each event.
 */
package com.pridalio.android.gamebase.launchinglistener

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.launching.data.LaunchingInfo

interface LaunchingListener

interface LaunchingFailureListener : LaunchingListener {
    fun onGetLaunchingFailed(e: GamebaseException)
}

interface LaunchingInfoUpdateListener : LaunchingListener {
    fun onLaunchingInfoUpdate(info: LaunchingInfo)
}
