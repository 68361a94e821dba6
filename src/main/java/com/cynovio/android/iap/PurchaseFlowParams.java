/*
 * What to buy: the product, the buying user and extra values for the reservation.
 */
package com.cynovio.android.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * Created only through Builder.build, which copies the builder's values at that moment.
 */
public class PurchaseFlowParams {
    private final String productId;
    private final String userId;
    private final String developerPayload;
    private final Map<String, String> extras;

    private PurchaseFlowParams(Builder builder) {
        this.productId = builder.productId;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        // Shares the builder's map rather than a copy, so calling putExtra on the same builder
        // after build also changes this instance's extras.
        this.extras = builder.extras;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductId() {
        return productId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public static final class Builder {
        private String productId;
        private String userId;
        private String developerPayload;
        /**
         * A HashMap, so a repeated key keeps only the last value put.
         */
        private final Map<String, String> extras = new HashMap<>();

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * GoogleIapService.purchase makes this id the service's current user, and later queries
         * then read that user's purchases.
         */
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder putExtra(String key, String value) {
            extras.put(key, value);
            return this;
        }

        /**
         * Nothing is checked here; the product id and the user id may be null.
         */
        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
