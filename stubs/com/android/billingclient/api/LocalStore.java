/*
 * Stand-in for the store itself behind the billing library (com.android.billingclient.api): the
 * products listed in its settings and the purchases the account owns. It owns no purchase of its
 * own and a purchase flow ends unpaid (USER_CANCELED), unless a Checkout set with setCheckout
 * returns a purchase.
 */
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalStore {
    /**
     * Settles one purchase flow: the purchase made, or null when nothing was paid.
     */
    public interface Checkout {
        Purchase pay(BillingFlowParams params) throws JSONException;
    }

    private static final Checkout UNPAID = params -> null;

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Checkout checkout = UNPAID;

    private LocalStore() {
    }

    /**
     * Settings: the products the store lists, as SkuDetails JSON. The account starts with no
     * purchase and the checkout unpaid.
     */
    public static synchronized void configure(List<String> skuDetailsJson) throws JSONException {
        products.clear();
        owned.clear();
        checkout = UNPAID;
        for (String json : skuDetailsJson) {
            SkuDetails details = new SkuDetails(json);
            products.put(details.getSku(), details);
        }
    }

    public static synchronized void setCheckout(Checkout newCheckout) {
        checkout = newCheckout != null ? newCheckout : UNPAID;
    }

    public static synchronized boolean owns(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }

    static synchronized List<SkuDetails> queryProducts(String skuType, List<String> skus) {
        List<SkuDetails> result = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(skuType)) {
                result.add(details);
            }
        }
        return result;
    }

    static synchronized List<Purchase> queryPurchases(String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            SkuDetails details = products.get(purchase.getSkus().get(0));
            if (details != null && details.getType().equals(skuType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    static BillingResult pay(BillingFlowParams params, List<Purchase> purchases) {
        Checkout current;
        synchronized (LocalStore.class) {
            if (params.getSkuDetails() == null || !products.containsKey(params.getSkuDetails().getSku())) {
                return result(4, "Item unavailable.");
            }
            current = checkout;
        }
        try {
            Purchase purchase = current.pay(params);
            if (purchase == null) {
                return result(1, "The purchase was not paid.");
            }
            synchronized (LocalStore.class) {
                owned.put(purchase.getPurchaseToken(), purchase);
            }
            purchases.add(purchase);
            return result(0, "");
        } catch (JSONException e) {
            return result(6, e.getMessage());
        }
    }

    static synchronized BillingResult consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? result(0, "") : result(8, "Item not owned.");
    }

    static synchronized BillingResult acknowledge(String purchaseToken) {
        Purchase purchase = owned.get(purchaseToken);
        if (purchase == null) {
            return result(8, "Item not owned.");
        }
        try {
            String json = new org.json.JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
            owned.put(purchaseToken, new Purchase(json, purchase.getSignature()));
            return result(0, "");
        } catch (JSONException e) {
            return result(6, e.getMessage());
        }
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
