/*
 * Static helpers for purchase code: convert a micro-unit price into a decimal amount, classify an
 * IapProduct by exact match on its product type string, and read the package name from a Context.
 */
package com.cynovio.android.iap.util;

import android.content.Context;

import com.cynovio.android.iap.IapProduct;

public final class IapUtils {
    private IapUtils() {
    }

    /**
     * Dividing by a double keeps the fraction: 1_990_000 micros gives 1.99.
     */
    public static double microsToPrice(long priceAmountMicros) {
        return priceAmountMicros / 1_000_000.0;
    }

    public static boolean isConsumable(IapProduct product) {
        // The constant is on the left, so a null product type yields false instead of throwing.
        return "CONSUMABLE".equals(product.getProductType());
    }

    public static boolean isAutoRenewableSubscription(IapProduct product) {
        return "AUTO_RENEWABLE".equals(product.getProductType());
    }

    public static boolean isConsumableSubscription(IapProduct product) {
        return "CONSUMABLE_AUTO_RENEWABLE".equals(product.getProductType());
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
