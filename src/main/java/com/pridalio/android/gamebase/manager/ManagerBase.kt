/*
 * Base of the feature managers; each hears new launching info.
 */
package com.pridalio.android.gamebase.manager

import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.launchinglistener.LaunchingInfoUpdateListener

abstract class ManagerBase : LaunchingInfoUpdateListener {
    abstract override fun onLaunchingInfoUpdate(info: LaunchingInfo)
}
