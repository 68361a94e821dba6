/*
 * What an identity provider returns from a login: its name, its access token and any extra
 * parameters it carries.
 */
package com.pridalio.android.gamebase.base.idp;

import java.util.Map;

public class AuthProviderCredential {
    private final String providerName;
    private final String accessToken;
    private final Map<String, Object> extraParams;

    public AuthProviderCredential(String providerName, String accessToken, Map<String, Object> extraParams) {
        this.providerName = providerName;
        this.accessToken = accessToken;
        this.extraParams = extraParams;
    }
}
