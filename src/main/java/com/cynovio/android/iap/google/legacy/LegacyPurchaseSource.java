/*
 * Reads or builds purchase sources for consumables recorded by the legacy SDK, and both methods
 * return them as the PurchaseSource interface.
 */
package com.cynovio.android.iap.google.legacy;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.google.source.PurchaseSource;
import com.cynovio.android.iap.google.source.PurchaseTransaction;

import org.json.JSONException;

public final class LegacyPurchaseSource {
    private LegacyPurchaseSource() {
    }

    /**
     * The consumable the legacy SDK recorded in the purchase's developer payload, or null.
     */
    public static PurchaseSource find(Purchase purchase) {
        try {
            // When the constructor rejects the developer payload with a JSONException or
            // IllegalArgumentException, the purchase is treated as holding no legacy record and
            // null is returned.
            return new LegacyConsumable(purchase.getDeveloperPayload(), purchase.getPurchaseTime(), purchase.getOrderId());
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    public static PurchaseSource create(Purchase purchase, long purchaseTime, int quantity) {
        // The type is always CONSUMABLE and the product is the first SKU, or null when the
        // purchase lists none. The time and quantity come from the arguments, not from the
        // purchase.
        return new PurchaseTransaction("CONSUMABLE", purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0), purchaseTime, quantity);
    }
}
