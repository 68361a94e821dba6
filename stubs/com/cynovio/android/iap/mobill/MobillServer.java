/*
 * Stand-in for the IAP payment and verification server that GoogleIapClient posts to: an HTTP
 * server on loopback (okhttp's MockWebServer) that lists the products in its settings, reserves
 * purchases and verifies a purchase only when the store (LocalStore) owns it, so over the unpaid
 * store a reservation stays unverified. Its address goes into the setting the service reads
 * ("cynovio.iap.server.<zone>").
 */
package com.cynovio.android.iap.mobill;

import com.android.billingclient.api.LocalStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class MobillServer {
    private final MockWebServer server = new MockWebServer();
    private final JSONArray products;
    private final Map<String, JSONObject> reservations = new LinkedHashMap<>();
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private int nextId = 1;

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * @param productsJson settings: JSON array of {"productId", "productType", "active"}
     */
    public MobillServer(String productsJson) throws JSONException {
        products = new JSONArray(productsJson);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return respond(request);
            }
        });
    }

    /**
     * Starts on loopback and returns the base address.
     */
    public String start() throws IOException {
        server.start(InetAddress.getLoopbackAddress(), 0);
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private synchronized MockResponse respond(RecordedRequest request) {
        JSONObject header = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            try {
                JSONObject result = handle(request.getPath(), new JSONObject(request.getBody().readUtf8()));
                header.put("isSuccessful", true).put("resultCode", 0).put("resultMessage", "SUCCESS");
                body.put("result", result);
            } catch (Refusal refusal) {
                header.put("isSuccessful", false).put("resultCode", refusal.code).put("resultMessage", refusal.getMessage());
            }
            body.put("header", header);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private JSONObject product(String productId) throws Refusal {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product.optString("productId").equals(productId)) {
                return product;
            }
        }
        throw new Refusal(2, "Unknown product(" + productId + ").");
    }

    private JSONArray userPurchases(String userId, boolean subscriptions) {
        JSONArray list = new JSONArray();
        for (JSONObject purchase : purchases.values()) {
            boolean subscription = purchase.optString("productType").endsWith("AUTO_RENEWABLE");
            if (purchase.optString("userId").equals(userId) && subscription == subscriptions) {
                list.put(purchase);
            }
        }
        return list;
    }

    private JSONObject handle(String path, JSONObject request) throws JSONException, Refusal {
        switch (path) {
            case "/products":
                return new JSONObject().put("products", products);
            case "/purchases/reserve": {
                JSONObject product = product(request.optString("productId"));
                if (!product.optBoolean("active") || !product.optString("productType").equals(request.optString("productType"))) {
                    throw new Refusal(2, "The product cannot be reserved.");
                }
                JSONObject reservation = new JSONObject(request.toString())
                        .put("transactionId", "TX" + nextId++)
                        .put("state", "RESERVED");
                reservations.put(reservation.getString("transactionId"), reservation);
                return reservation;
            }
            case "/purchases/verify":
                return verify(request);
            case "/purchases/status": {
                JSONObject purchase = purchases.get(request.optString("paymentId"));
                if (purchase == null) {
                    throw new Refusal(2, "Unknown payment.");
                }
                if (purchase.optString("status").equals(request.optString("status"))) {
                    throw new Refusal(104, "The status is already " + purchase.optString("status") + ".");
                }
                purchase.put("status", request.optString("status"));
                return new JSONObject();
            }
            case "/purchases/order":
                for (JSONObject purchase : purchases.values()) {
                    if (purchase.optString("orderId").equals(request.optString("orderId"))) {
                        return purchase;
                    }
                }
                throw new Refusal(2, "Unknown order.");
            case "/purchases/consumable":
                return new JSONObject().put("purchases", userPurchases(request.optString("userId"), false));
            case "/purchases/activated":
                return new JSONObject().put("purchases", userPurchases(request.optString("userId"), true));
            case "/subscriptions/status": {
                JSONArray statuses = new JSONArray();
                JSONArray subscriptions = userPurchases(request.optString("userId"), true);
                for (int i = 0; i < subscriptions.length(); i++) {
                    JSONObject subscription = subscriptions.getJSONObject(i);
                    statuses.put(new JSONObject().put("productId", subscription.optString("productId"))
                            .put("transactionId", subscription.optString("transactionId"))
                            .put("status", LocalStore.owns(subscription.optString("purchaseToken")) ? "ACTIVE" : "EXPIRED"));
                }
                return new JSONObject().put("subscriptions", statuses);
            }
            case "/events":
                return new JSONObject();
            default:
                throw new Refusal(2, "Unknown request " + path + ".");
        }
    }

    /**
     * A purchase verifies once, when the store owns it and, for a reserved one, its reservation
     * belongs to the user.
     */
    private JSONObject verify(JSONObject request) throws JSONException, Refusal {
        String token = request.optString("purchaseToken");
        for (JSONObject purchase : purchases.values()) {
            if (purchase.optString("purchaseToken").equals(token)) {
                throw new Refusal(105, "The purchase is already verified.");
            }
        }
        if (!LocalStore.owns(token)) {
            throw new Refusal(8, "The store does not own the purchase.");
        }
        JSONObject storePurchase = new JSONObject(request.getString("purchase"));
        String productType = request.optString("productType");
        String transactionId = "TX" + nextId++;
        if (request.has("transactionId")) {
            JSONObject reservation = reservations.get(request.getString("transactionId"));
            if (reservation == null || !reservation.optString("userId").equals(request.optString("userId"))) {
                throw new Refusal(2, "No reservation of this user.");
            }
            reservation.put("state", "VERIFIED");
            productType = reservation.optString("productType");
            transactionId = reservation.getString("transactionId");
        }
        JSONObject purchase = new JSONObject()
                .put("transactionId", transactionId)
                .put("productId", storePurchase.optString("productId"))
                .put("productType", productType)
                .put("userId", request.optString("userId"))
                .put("accountId", storePurchase.optString("obfuscatedAccountId", request.optString("userId")))
                .put("orderId", storePurchase.optString("orderId"))
                .put("purchaseToken", token)
                .put("purchaseTime", storePurchase.optLong("purchaseTime"))
                .put("quantity", storePurchase.optInt("quantity", 1))
                .put("status", "VERIFIED");
        purchases.put(transactionId, purchase);
        return purchase;
    }
}
