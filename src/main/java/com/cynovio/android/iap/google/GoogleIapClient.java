/*
 * The client every Google task goes through: the store calls run on the billing client (blocking
 * ones off the main thread) and the server calls are JSON posts to the payment server of the
 * service zone. Store failures become IapExceptions carrying the store's response code; server
 * failures carry the server's result code.
 */
package com.cynovio.android.iap.google;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.cynovio.android.iap.IapClient;
import com.cynovio.android.iap.IapErrors;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.Product;
import com.cynovio.android.iap.PurchaseReservation;
import com.cynovio.android.iap.SubscriptionStatus;
import com.cynovio.android.iap.google.billing.BillingClient;
import com.cynovio.android.iap.google.billing.BillingException;
import com.cynovio.android.iap.google.details.PurchaseDetails;
import com.cynovio.android.iap.google.details.PurchaseDetailsFactory;
import com.cynovio.android.iap.google.payload.ReservedPurchasePayload;
import com.cynovio.android.iap.mobill.ActivatedPurchasesRequest;
import com.cynovio.android.iap.mobill.ChangePurchaseStatusRequest;
import com.cynovio.android.iap.mobill.ConsumablePurchasesRequest;
import com.cynovio.android.iap.mobill.MobillRequest;
import com.cynovio.android.iap.mobill.ProductsRequest;
import com.cynovio.android.iap.mobill.PurchaseEventLog;
import com.cynovio.android.iap.mobill.ReservePurchaseRequest;
import com.cynovio.android.iap.mobill.SubscriptionsStatusRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The constructor hooks onPurchasesUpdated into the billing client. startSetup records the setup
 * result that ensureInitialized checks. The blocking store calls and HTTP posts are called from
 * GoogleIapService's worker thread. launchPurchaseFlow and onPurchasesUpdated share
 * pendingTransaction to tell the flow's own purchase apart from other updated purchases.
 */
public class GoogleIapClient implements IapClient {
    /**
     * Content type of every server request body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Context context;
    private final String appKey;
    private final String serverUrl;
    private final BillingClient billingClient;
    private final PurchasesListener purchasesListener;
    /**
     * One HTTP client per GoogleIapClient, reused for every post.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Null until the setup callback runs and again after dispose. It is volatile because the setup
     * callback writes it and worker-thread tasks read it through ensureInitialized.
     */
    private volatile IapResult setupResult;
    /**
     * Set by launchPurchaseFlow and read and cleared by the next purchase update. Only one flow is
     * tracked, so a second launch before an update replaces the first transaction.
     */
    private volatile ReservedPurchasePayload pendingTransaction;

    /**
     * Receives the store's purchase updates on the main thread.
     */
    public interface PurchasesListener {
        /**
         * entries is null when the store reports no purchases and no flow was pending.
         */
        void onPurchasesUpdated(IapResult result, List<PurchaseEntry> entries);
    }

    /**
     * One updated purchase with, for the flow's own purchase, the details of the flow's transaction;
     * for a failed flow only those details.
     */
    public static class PurchaseEntry {
        /**
         * Null in the single entry made for a flow that ended without purchases.
         */
        private final Purchase purchase;
        /**
         * Null for every purchase whose profile id does not match the pending flow's transaction.
         */
        private final PurchaseDetails details;

        PurchaseEntry(Purchase purchase, PurchaseDetails details) {
            this.purchase = purchase;
            this.details = details;
        }

        public Purchase getPurchase() {
            return purchase;
        }

        public PurchaseDetails getDetails() {
            return details;
        }

        @Override
        public String toString() {
            return "PurchaseEntry(" + purchase + ", " + details + ")";
        }
    }

    public GoogleIapClient(Context context, String appKey, String serverUrl, BillingClient billingClient, PurchasesListener purchasesListener) {
        this.context = context;
        this.appKey = appKey;
        this.serverUrl = serverUrl;
        this.billingClient = billingClient;
        this.purchasesListener = purchasesListener;
        // Registered in the constructor so that no store update arrives before this client can
        // match it against pendingTransaction.
        billingClient.setPurchaseListener(this::onPurchasesUpdated);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Store response code 0 (the billing library's OK) becomes a success result; every other code
     * is kept as the error code.
     */
    private static IapResult toResult(BillingResult response) {
        return new IapResult(response.getResponseCode(), response.getDebugMessage());
    }

    public void startSetup(OnBillingSetupListener listener) {
        // The result is stored before the listener runs, so work started from inside the listener
        // already passes ensureInitialized.
        billingClient.startSetup(response -> {
            setupResult = toResult(response);
            listener.onBillingSetupFinished(setupResult);
        });
    }

    /**
     * Throws before setup finishes, after a failed setup, and after dispose. Only a stored code of
     * 0 lets tasks proceed.
     */
    public void ensureInitialized() throws IapException {
        IapResult result = setupResult;
        if (result == null || !result.isSuccess()) {
            throw IapErrors.NOT_INITIALIZED;
        }
    }

    public void dispose() {
        // Cleared first, so tasks running after dispose fail as not initialized instead of using a
        // closed billing client.
        setupResult = null;
        billingClient.dispose();
    }

    public boolean isValidProductId(String productId) {
        // The whole id must match: first a lowercase letter or digit, then lowercase letters,
        // digits, dots or underscores. For example "gem_100" and "a.b" pass, while "Gem", "_gem",
        // an empty string and null fail.
        return productId != null && productId.matches("[a-z0-9][a-z0-9._]*");
    }

    public String[] getSupportedTypes() {
        // The product types this store client accepts.
        return new String[]{"CONSUMABLE", "AUTO_RENEWABLE", "CONSUMABLE_AUTO_RENEWABLE"};
    }

    /**
     * Matches each updated purchase to the pending flow by comparing profile ids, then hands the
     * entries and the store's result to the listener given at construction.
     */
    private void onPurchasesUpdated(BillingResult response, List<Purchase> purchases) {
        ReservedPurchasePayload transaction = pendingTransaction;
        // Must encode exactly as launchPurchaseFlow does, or the comparison against the returned
        // profile id never matches.
        String encoded = transaction != null ? Base64.encodeToString(transaction.toJsonString().getBytes(), Base64.NO_WRAP) : null;
        PurchaseDetails flowDetails = null;
        try {
            // If parsing fails, flowDetails stays null: the flow's purchase then gets no details,
            // and a failed flow produces no entry.
            flowDetails = encoded != null ? PurchaseDetailsFactory.signed(GooglePurchaseInfo.parse(encoded)).build() : null;
        } catch (JSONException ignored) {
        }
        List<PurchaseEntry> entries = null;
        // The store passes null purchases when a flow ends without any, for example when it is
        // cancelled or fails.
        if (purchases != null) {
            entries = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // The flow's own purchase carries the flow's transaction as its profile id.
                AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                // Only the purchase whose profile id equals the encoded transaction gets the
                // flow's details; every other purchase gets null.
                entries.add(new PurchaseEntry(purchase, identifiers != null && Objects.equals(encoded, identifiers.getObfuscatedProfileId()) ? flowDetails : null));
            }
        } else if (flowDetails != null) {
            // A failed flow still reaches the listener as one entry, with no purchase and with the
            // flow's details.
            entries = Collections.singletonList(new PurchaseEntry(null, flowDetails));
        }
        // Cleared after every update, so a later update with no flow in progress matches no
        // purchase to this transaction.
        pendingTransaction = null;
        purchasesListener.onPurchasesUpdated(toResult(response), entries);
    }

    // Store calls.

    private static IapException storeError(Exception exception) {
        // A BillingException keeps the store's own response code and message.
        if (exception instanceof BillingException) {
            return new IapException(toResult(((BillingException) exception).getResult()));
        }
        // The other case reaching here is an InterruptedException from the blocking calls.
        // Catching it clears the thread's interrupt flag, so the flag is set again before the
        // exception is turned into a general error.
        Thread.currentThread().interrupt();
        return IapErrors.fromException(exception);
    }

    /**
     * Blocks until the billing client answers, so it must not run on the main thread.
     */
    public List<Purchase> queryPurchases(String skuType) throws IapException {
        try {
            return billingClient.queryPurchases(skuType);
        } catch (BillingException | InterruptedException e) {
            throw storeError(e);
        }
    }

    /**
     * Returns only the products the store knows; unknown ids are simply absent from the list.
     */
    public List<SkuDetails> queryProductDetailsList(String skuType, List<String> productIds) throws IapException {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(skuType).build();
        try {
            return billingClient.querySkuDetails(params);
        } catch (BillingException | InterruptedException e) {
            throw storeError(e);
        }
    }

    /**
     * The store details of one product; a product the store does not list is invalid.
     */
    public SkuDetails queryProductDetails(String skuType, String productId) throws IapException {
        // Returns only an exact id match. For example, asking for "gem_100" when the store lists
        // nothing ends in invalidProduct.
        for (SkuDetails skuDetails : queryProductDetailsList(skuType, Collections.singletonList(productId))) {
            if (productId.equals(skuDetails.getSku())) {
                return skuDetails;
            }
        }
        throw IapErrors.invalidProduct(productId);
    }

    public void consumePurchase(Purchase purchase) throws IapException {
        try {
            // Consumes by purchase token and blocks until the store answers.
            billingClient.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build());
        } catch (BillingException | InterruptedException e) {
            throw storeError(e);
        }
    }

    public void acknowledgePurchase(Purchase purchase) throws IapException {
        try {
            // Acknowledges by purchase token; a store failure keeps its response code through
            // storeError.
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build());
        } catch (BillingException | InterruptedException e) {
            throw storeError(e);
        }
    }

    /**
     * The purchase will carry the transaction's user as its account id and the transaction
     * (Base64 JSON) as its profile id.
     */
    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, ReservedPurchasePayload transaction) {
        // Stored before the launch, because the update for this flow may arrive as soon as the
        // store screen closes.
        pendingTransaction = transaction;
        // Any change to this encoding must also change onPurchasesUpdated, which recomputes the
        // profile id the same way to recognise the flow's purchase.
        billingClient.launchPurchaseFlow(activity, BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(transaction.getUserId())
                .setObfuscatedProfileId(Base64.encodeToString(transaction.toJsonString().getBytes(), Base64.NO_WRAP))
                .build());
    }

    // Server calls.

    private JSONObject post(MobillRequest request) throws IapException {
        // The request decides both the path and the body; the app key is added in the overload
        // below.
        return post(request.getPath(), request.toJson());
    }

    private JSONObject post(String path, JSONObject body) throws IapException {
        // serverUrl is null when no setting exists for the service zone; the call then fails
        // before any network use.
        if (serverUrl == null) {
            throw IapErrors.fromException(new IllegalStateException("No server address is set."));
        }
        try {
            // The body object is changed in place, and any appKey the request already set is
            // overwritten.
            body.put("appKey", appKey);
            Request request = new Request.Builder()
                    .url(serverUrl + path)
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            // Blocks on the network; try-with-resources closes the response on every path.
            try (Response response = httpClient.newCall(request).execute()) {
                // The body is parsed whatever the HTTP status is, so a reply that is not JSON ends
                // as a JSON error rather than an HTTP error.
                JSONObject json = new JSONObject(response.body().string());
                JSONObject header = json.getJSONObject("header");
                // The server's header decides success. A failure carries its resultCode and
                // resultMessage, and the message is empty when it is missing.
                if (!header.getBoolean("isSuccessful")) {
                    throw new IapException(new IapResult(header.getInt("resultCode"), header.optString("resultMessage")));
                }
                // A reply without a "result" object, such as {"header":{"isSuccessful":true}},
                // yields an empty object, so callers never get null.
                return json.optJSONObject("result") != null ? json.getJSONObject("result") : new JSONObject();
            }
        } catch (IOException e) {
            // Network failures become general errors.
            throw IapErrors.fromException(e);
        } catch (JSONException e) {
            // A malformed reply or a missing header field becomes a JSON error.
            throw IapErrors.jsonError(e);
        }
    }

    /**
     * A missing key or a non-array value gives an empty list. Elements that are not objects become
     * null entries, so [{"id":1}, 5] yields one object and one null.
     */
    private static List<JSONObject> list(JSONObject result, String key) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = result.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    public List<IapProduct> queryProducts(ProductsRequest request) throws IapException {
        List<IapProduct> products = new ArrayList<>();
        // Reads the "products" array of the server's result.
        for (JSONObject item : list(post(request), "products")) {
            products.add(new IapProduct(item));
        }
        return products;
    }

    /**
     * Returns the first server product with this id and throws invalidProduct when none matches;
     * it fetches the whole list on each call.
     */
    public IapProduct queryProduct(ProductsRequest request, String productId) throws IapException {
        for (IapProduct product : queryProducts(request)) {
            if (product.getProductId().equals(productId)) {
                return product;
            }
        }
        throw IapErrors.invalidProduct(productId);
    }

    public PurchaseReservation reservePurchase(ReservePurchaseRequest request) throws IapException {
        // The reservation wraps the server's result object, or an empty object when the result is
        // absent.
        return new PurchaseReservation(post(request));
    }

    /**
     * Common verification body: the store's original purchase JSON as a string, its signature and
     * token, and the user id.
     */
    private JSONObject verification(Purchase purchase, String userId) throws IapException {
        try {
            return new JSONObject()
                    .put("purchase", purchase.getOriginalJson())
                    .put("signature", purchase.getSignature())
                    .put("purchaseToken", purchase.getPurchaseToken())
                    .put("userId", userId);
        } catch (JSONException e) {
            throw IapErrors.jsonError(e);
        }
    }

    /**
     * Same endpoint as the unreserved verification, told apart by the transaction id from the
     * earlier reservation.
     */
    public IapPurchase verifyReservedPurchase(Purchase purchase, String userId, String transactionId) throws IapException {
        JSONObject body = verification(purchase, userId);
        try {
            body.put("transactionId", transactionId);
        } catch (JSONException e) {
            throw IapErrors.jsonError(e);
        }
        return new IapPurchase(post("/purchases/verify", body));
    }

    /**
     * Used when there is no reservation: price, currency and product type replace the transaction
     * id. org.json rejects a NaN or infinite price with a JSONException.
     */
    public IapPurchase verifyUnreservedPurchase(Purchase purchase, String userId, double price, String priceCurrencyCode, String productType) throws IapException {
        JSONObject body = verification(purchase, userId);
        try {
            body.put("price", price).put("priceCurrencyCode", priceCurrencyCode).put("productType", productType);
        } catch (JSONException e) {
            throw IapErrors.jsonError(e);
        }
        return new IapPurchase(post("/purchases/verify", body));
    }

    public void changePurchaseStatus(ChangePurchaseStatusRequest request) throws IapException {
        // Only a failure matters here; the result object is discarded.
        post(request);
    }

    /**
     * The server's record of the product bought in an order.
     */
    public Product findProduct(String orderId) throws IapException {
        try {
            // Looks the order up by its id alone; the result reads as empty fields when the server
            // returns no result.
            return new Product(post("/purchases/order", new JSONObject().put("orderId", orderId)));
        } catch (JSONException e) {
            throw IapErrors.jsonError(e);
        }
    }

    /**
     * Shared by both purchase queries; each reads the "purchases" array of the result.
     */
    private List<IapPurchase> purchases(MobillRequest request) throws IapException {
        List<IapPurchase> purchases = new ArrayList<>();
        for (JSONObject item : list(post(request), "purchases")) {
            purchases.add(new IapPurchase(item));
        }
        return purchases;
    }

    public List<IapPurchase> queryConsumablePurchases(ConsumablePurchasesRequest request) throws IapException {
        return purchases(request);
    }

    public List<IapPurchase> queryActivatedPurchases(ActivatedPurchasesRequest request) throws IapException {
        return purchases(request);
    }

    /**
     * Reads the "subscriptions" array; a missing array gives an empty list.
     */
    public List<SubscriptionStatus> querySubscriptionsStatus(SubscriptionsStatusRequest request) throws IapException {
        List<SubscriptionStatus> statuses = new ArrayList<>();
        for (JSONObject item : list(post(request), "subscriptions")) {
            statuses.add(new SubscriptionStatus(item));
        }
        return statuses;
    }

    public void sendPurchaseEvent(PurchaseEventLog event) throws IapException {
        // Only failures are reported; the reply body is ignored.
        post(event);
    }
}
