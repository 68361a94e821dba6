/*
 * Stand-in for the store billing library's account identifiers of a purchase
 * (com.android.billingclient.api.AccountIdentifiers): the obfuscated account id and the
 * obfuscated profile id given to the purchase flow.
 */
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String accountId;
    private final String profileId;

    AccountIdentifiers(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String getObfuscatedAccountId() {
        return accountId;
    }

    public String getObfuscatedProfileId() {
        return profileId;
    }
}
