/*
 * Settings handed to an identity provider when it is initialised and asked to log in.
 */
package com.pridalio.android.gamebase.base.idp;

public class AuthProviderConfiguration {
    private final String guestId;

    public AuthProviderConfiguration(String guestId) {
        this.guestId = guestId;
    }

    public String getGuestId() {
        return guestId;
    }
}
