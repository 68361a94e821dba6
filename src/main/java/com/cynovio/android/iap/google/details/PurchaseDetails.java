/*
 * What the SDK knows about a store purchase besides the purchase itself: its product type and,
 * in the subclasses, where it came from.
 */
package com.cynovio.android.iap.google.details;

import com.android.billingclient.api.Purchase;

import com.cynovio.android.util.StringUtils;

public abstract class PurchaseDetails {
    private final String productType;

    PurchaseDetails(String productType) {
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * A store purchase must come with its store signature.
     */
    public static boolean isValidSignature(Purchase purchase) {
        return !StringUtils.isNullOrEmpty(purchase.getSignature());
    }

    /**
     * The store's product type ("subs" or "inapp") for an SDK product type.
     */
    public static String toStoreType(String productType) {
        if ("AUTO_RENEWABLE".equals(productType) || "CONSUMABLE_AUTO_RENEWABLE".equals(productType)) {
            return "subs";
        }
        return "inapp";
    }
}
