/*
 * What a host game hears from the SDK (NNGLink.setSdkLoadListener): the lounge screen came up, went
 * away, and a feed was posted from the write screen.
 */
package com.navercorp.nng.android.sdk

import androidx.annotation.Keep

@Keep
interface NNGCallbackListener {
    fun onSdkLoaded()

    fun onSdkUnloaded()

    fun onFeedPosted(boardId: Int)
}
