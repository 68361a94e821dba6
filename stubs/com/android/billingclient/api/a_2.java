/*
 * Stand-in for the store billing library's account identifiers of a purchase, under the
 * obfuscated name the code calls (com.android.billingclient.api.a_2): a() is the obfuscated
 * account id and b() the obfuscated profile id given to the purchase flow.
 */
package com.android.billingclient.api;

public final class a_2 {
    private final String accountId;
    private final String profileId;

    a_2(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String a() {
        return accountId;
    }

    public String b() {
        return profileId;
    }
}
