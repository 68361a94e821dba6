/*
 * Carries the server reservation's app key and transaction id as an immutable pair filled in
 * through its builder. The builder does no checks, so a field that was never set stays null.
 * ReservedTransactionBuilder reads both values when it writes a reserved payload.
 */
package com.cynovio.android.iap.google;

/**
 * The server reservation a store purchase flow belongs to: app key and transaction id.
 */
public class ReservationInfo {
    private final String appKey;
    private final String transactionId;

    private ReservationInfo(String appKey, String transactionId) {
        this.appKey = appKey;
        this.transactionId = transactionId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public static final class Builder {
        private String appKey;
        private String transactionId;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public ReservationInfo build() {
            return new ReservationInfo(appKey, transactionId);
        }
    }
}
