/*
 * What a mapping conflict (3302) hands back so the caller can map the identity provider account
 * to the current user anyway: the server's forcing key, the user the account is mapped to now,
 * and the provider code and access token of the account.
 */
package com.pridalio.android.gamebase.auth.mapping.data

import com.pridalio.android.gamebase.base.ValueObject

data class ForcingMappingTicket(
    val forcingMappingKey: String? = null,
    val mappedUserId: String? = null,
    val idPCode: String? = null,
    val accessToken: String? = null
) : ValueObject()
