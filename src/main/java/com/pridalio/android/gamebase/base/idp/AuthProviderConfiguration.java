/*
 * Settings handed to an identity provider when it is initialised and asked to log in: its name,
 * its launching settings (thirdIdPCode among them) and, for guest, the device's guest id.
 */
package com.pridalio.android.gamebase.base.idp;

import java.util.Map;

public class AuthProviderConfiguration {
    private final String providerName;
    private final Map<String, Object> info;
    private final String guestId;

    public AuthProviderConfiguration(String providerName, Map<String, Object> info, String guestId) {
        this.providerName = providerName;
        this.info = info;
        this.guestId = guestId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getThirdIdPCode() {
        return info == null ? null : (String) info.get("thirdIdPCode");
    }

    public String getGuestId() {
        return guestId;
    }
}
