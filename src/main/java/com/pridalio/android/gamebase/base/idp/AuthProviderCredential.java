/*
 * What an identity provider returns from a login: its name, its access token and any extra
 * parameters it carries. A caller may also pass one as a map (keys provider_name, access_token,
 * sub_code, extra_params, gamebase_access_token and login options such as
 * ignore_already_logged_in).
 */
package com.pridalio.android.gamebase.base.idp;

import java.util.HashMap;
import java.util.Map;

public class AuthProviderCredential {
    private final Map<String, Object> parameters = new HashMap<>();

    public AuthProviderCredential(String providerName, String accessToken, Map<String, Object> extraParams) {
        parameters.put("provider_name", providerName);
        parameters.put("access_token", accessToken);
        if (extraParams != null) {
            parameters.put("extra_params", extraParams);
        }
    }

    public AuthProviderCredential(Map<String, Object> parameters) {
        this.parameters.putAll(parameters);
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public String getProviderName() {
        return (String) parameters.get("provider_name");
    }

    public String getAccessToken() {
        return (String) parameters.get("access_token");
    }

    public boolean hasKey(String key) {
        return parameters.containsKey(key);
    }

    public Object getValue(String key) {
        return parameters.get(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getExtraParams() {
        return (Map<String, Object>) parameters.get("extra_params");
    }

    public String getSubCode() {
        return (String) parameters.get("sub_code");
    }
}
