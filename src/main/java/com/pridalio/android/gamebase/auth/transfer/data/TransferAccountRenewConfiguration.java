/*
 * What a transfer account renewal asks for: the mode, the target, and in manual mode the new id
 * and password.
 */
package com.pridalio.android.gamebase.auth.transfer.data;

public class TransferAccountRenewConfiguration {
    private final RenewalModeType renewalModeType;
    private final RenewalTargetType renewalTargetType;
    private final String accountId;
    private final String accountPassword;

    public TransferAccountRenewConfiguration(RenewalModeType renewalModeType, RenewalTargetType renewalTargetType,
                                             String accountId, String accountPassword) {
        this.renewalModeType = renewalModeType;
        this.renewalTargetType = renewalTargetType;
        this.accountId = accountId;
        this.accountPassword = accountPassword;
    }

    public RenewalModeType getRenewalModeType() {
        return renewalModeType;
    }

    public RenewalTargetType getRenewalTargetType() {
        return renewalTargetType;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountPassword() {
        return accountPassword;
    }
}
