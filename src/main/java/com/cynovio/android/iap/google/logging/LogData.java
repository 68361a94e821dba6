/*
 * Values attached to one task log entry (product, purchase, reservation, result lists).
 */
package com.cynovio.android.iap.google.logging;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.PurchaseReservation;
import com.cynovio.android.iap.SubscriptionStatus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered set of named values for one log entry. Each builder setter stores one fixed key, and
 * toString prints the whole map.
 */
public class LogData {
    private final Map<String, Object> values;

    private LogData(Map<String, Object> values) {
        this.values = values;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder {
        /**
         * A LinkedHashMap keeps keys in the order the setters were first called, so
         * setProductId("a") followed by setPurchases(list) prints as "{productId=a,
         * purchases=[...]}". Setting a key again replaces its value but keeps its first position.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        /**
         * Private, so only the fixed keys of the public setters can be used. Null values are
         * stored and print as "null".
         */
        private Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setProduct(IapProduct product) {
            return put("product", product);
        }

        public Builder setPurchase(Purchase purchase) {
            return put("purchase", purchase);
        }

        public Builder setProductId(String productId) {
            return put("productId", productId);
        }

        public Builder setProductDetails(IapProductDetails productDetails) {
            return put("productDetails", productDetails);
        }

        public Builder setReservation(PurchaseReservation reservation) {
            return put("reservation", reservation);
        }

        public Builder setIapPurchase(IapPurchase purchase) {
            return put("iapPurchase", purchase);
        }

        public Builder setProducts(List<IapProductDetails> products) {
            return put("products", products);
        }

        public Builder setInvalidProducts(List<IapProduct> invalidProducts) {
            return put("invalidProducts", invalidProducts);
        }

        public Builder setPurchases(List<IapPurchase> purchases) {
            return put("purchases", purchases);
        }

        public Builder setSubscriptions(List<SubscriptionStatus> subscriptions) {
            return put("subscriptions", subscriptions);
        }

        /**
         * The LogData shares this builder's map rather than a copy, so setters called after build
         * change what it prints.
         */
        public LogData build() {
            return new LogData(values);
        }
    }
}
