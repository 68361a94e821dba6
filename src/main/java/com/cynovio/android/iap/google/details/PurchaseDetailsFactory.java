/*
 * Creates the two kinds of purchase details, whose constructors are package-private, through
 * fluent builders. A signed builder starts from a decoded purchase info and adds order and account
 * ids; an unsigned builder starts from a product type and adds product, order id, time and
 * quantity. Each build makes a new details object from the builder's current fields, so one
 * builder can produce several.
 */
package com.cynovio.android.iap.google.details;

import com.cynovio.android.iap.google.GooglePurchaseInfo;

public final class PurchaseDetailsFactory {
    private PurchaseDetailsFactory() {
    }

    public static SignedBuilder signed(GooglePurchaseInfo purchaseInfo) {
        return new SignedBuilder(purchaseInfo);
    }

    public static UnsignedBuilder unsigned(String productType) {
        return new UnsignedBuilder(productType);
    }

    public static final class SignedBuilder {
        private final GooglePurchaseInfo purchaseInfo;
        private String orderId;
        private String accountId;

        /**
         * The purchase info must not be null, since the details constructor reads the product type
         * from its payload.
         */
        SignedBuilder(GooglePurchaseInfo purchaseInfo) {
            this.purchaseInfo = purchaseInfo;
        }

        public SignedBuilder withOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public SignedBuilder withAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public SignedPurchaseDetails build() {
            return new SignedPurchaseDetails(purchaseInfo, orderId, accountId);
        }
    }

    public static final class UnsignedBuilder {
        private final String productType;
        private String productId;
        private String orderId;
        /**
         * An unset purchase time stays 0 and an unset quantity stays 0, not 1, because build
         * passes the fields on as they are.
         */
        private long purchaseTime;
        private int quantity;

        UnsignedBuilder(String productType) {
            this.productType = productType;
        }

        public UnsignedBuilder withProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public UnsignedBuilder withOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public UnsignedBuilder withPurchaseTime(long purchaseTime) {
            this.purchaseTime = purchaseTime;
            return this;
        }

        public UnsignedBuilder withQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public UnsignedPurchaseDetails build() {
            return new UnsignedPurchaseDetails(productType, productId, orderId, purchaseTime, quantity);
        }
    }
}
