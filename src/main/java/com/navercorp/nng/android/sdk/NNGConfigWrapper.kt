/*
 * Chooses the server phase the SDK works against (NNGLink.initModule chooses "real").
 */
package com.navercorp.nng.android.sdk

import lounge.sdk.internal.core.common.env.ApiEnvironment

object NNGConfigWrapper {
    fun configuration(phase: String) {
        ApiEnvironment.phase = phase
    }
}
