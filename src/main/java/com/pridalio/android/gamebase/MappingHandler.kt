/*
 * Adds identity provider accounts to the current user on the server (plainly, or forcibly over
 * another user's claim) and removes them.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential

/**
 * Declares the mapping calls and their callbacks; each callback reports a token on success, or a
 * token and an exception on failure. The forced path comes in two forms. One takes the forcing key
 * plus the provider configuration and credential. The other takes a ticket that already holds
 * them, such as one carried back by a failed plain mapping.
 */
internal interface MappingHandler {
    interface AddMappingCallback {
        fun onSuccess(authToken: AuthToken?)

        fun onFail(authToken: AuthToken?, exception: GamebaseException?)
    }

    interface RemoveMappingCallback {
        fun onSuccess(authToken: AuthToken?)

        fun onFail(authToken: AuthToken?, exception: GamebaseException?)
    }

    fun addMapping(
        userId: String?,
        accessToken: String?,
        configuration: AuthProviderConfiguration?,
        credential: AuthProviderCredential?,
        callback: AddMappingCallback
    )

    fun addMappingForcibly(
        userId: String?,
        accessToken: String?,
        forcingMappingKey: String?,
        configuration: AuthProviderConfiguration?,
        credential: AuthProviderCredential?,
        callback: AddMappingCallback
    )

    fun addMappingForciblyWithTicket(
        userId: String?,
        accessToken: String?,
        ticket: ForcingMappingTicket,
        callback: AddMappingCallback
    )

    /**
     * Removal names the provider directly instead of taking its configuration and credential.
     */
    fun removeMapping(providerName: String?, userId: String?, accessToken: String?, callback: RemoveMappingCallback)
}
